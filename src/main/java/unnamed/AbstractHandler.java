package unnamed;

abstract class AbstractHandler extends BinaryRequestWriter {
}
