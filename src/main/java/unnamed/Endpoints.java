/*
 * Exposes two string constants taken from ChatConfig when the interface initialises.
 */
package unnamed;

public interface Endpoints {

   String defaultHost = ChatConfig.username;
   String baseUrl = ChatConfig.password;

}
