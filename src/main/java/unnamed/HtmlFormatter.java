package unnamed;

public final class HtmlFormatter {
    private final Token[] entities;

    public HtmlFormatter() {
        // the last entry has no name and marks the end of the table
        Token[] table = new Token[]{new Token(this, "lt", '<'),
                new Token(this, "gt", '>'),
                new Token(this, "amp", '&'),
                new Token(this, "quot", '\"'),
                new Token(this, "nbsp", ' '),
                new Token(this, "iexcl", '¡'),
                new Token(this, "cent", '¢'),
                new Token(this, "pound", '£'),
                new Token(this, "curren", '¤'),
                new Token(this, "yen", '¥'),
                new Token(this, "brvbar", '¦'),
                new Token(this, "sect", '§'),
                new Token(this, "uml", '¨'),
                new Token(this, "copy", '©'),
                new Token(this, "ordf", 'ª'),
                new Token(this, "laquo", '«'),
                new Token(this, "not", '¬'),
                new Token(this, "shy", '\u00ad'),
                new Token(this, "reg", '®'),
                new Token(this, "macr", '¯'),
                new Token(this, "deg", '°'),
                new Token(this, "plusmn", '±'),
                new Token(this, "sup2", '²'),
                new Token(this, "sup3", '³'),
                new Token(this, "acute", '´'),
                new Token(this, "micro", 'µ'),
                new Token(this, "para", '¶'),
                new Token(this, "middot", '·'),
                new Token(this, "cedil", '¸'),
                new Token(this, "sup1", '¹'),
                new Token(this, "ordm", 'º'),
                new Token(this, "raquo", '»'),
                new Token(this, "frac14", '¼'),
                new Token(this, "frac12", '½'),
                new Token(this, "frac34", '¾'),
                new Token(this, "iquest", '¿'),
                new Token(this, "Agrave", 'À'),
                new Token(this, "Aacute", 'Á'),
                new Token(this, "Acirc", 'Â'),
                new Token(this, "Atilde", 'Ã'),
                new Token(this, "Auml", 'Ä'),
                new Token(this, "Aring", 'Å'),
                new Token(this, "AElig", 'Æ'),
                new Token(this, "Ccedil", 'Ç'),
                new Token(this, "Egrave", 'È'),
                new Token(this, "Eacute", 'É'),
                new Token(this, "Ecirc", 'Ê'),
                new Token(this, "Euml", 'Ë'),
                new Token(this, "Igrave", 'Ì'),
                new Token(this, "Iacute", 'Í'),
                new Token(this, "Icirc", 'Î'),
                new Token(this, "Iuml", 'Ï'),
                new Token(this, "ETH", 'Ð'),
                new Token(this, "Ntilde", 'Ñ'),
                new Token(this, "Ograve", 'Ò'),
                new Token(this, "Oacute", 'Ó'),
                new Token(this, "Ocirc", 'Ô'),
                new Token(this, "Otilde", 'Õ'),
                new Token(this, "Ouml", 'Ö'),
                new Token(this, "times", '×'),
                new Token(this, "Oslash", 'Ø'),
                new Token(this, "Ugrave", 'Ù'),
                new Token(this, "Uacute", 'Ú'),
                new Token(this, "Ucirc", 'Û'),
                new Token(this, "Uuml", 'Ü'),
                new Token(this, "Yacute", 'Ý'),
                new Token(this, "THORN", 'Þ'),
                new Token(this, "szlig", 'ß'),
                new Token(this, "agrave", 'à'),
                new Token(this, "aacute", 'á'),
                new Token(this, "acirc", 'â'),
                new Token(this, "atilde", 'ã'),
                new Token(this, "auml", 'ä'),
                new Token(this, "aring", 'å'),
                new Token(this, "aelig", 'æ'),
                new Token(this, "ccedil", 'ç'),
                new Token(this, "egrave", 'è'),
                new Token(this, "eacute", 'é'),
                new Token(this, "ecirc", 'ê'),
                new Token(this, "euml", 'ë'),
                new Token(this, "igrave", 'ì'),
                new Token(this, "iacute", 'í'),
                new Token(this, "icirc", 'î'),
                new Token(this, "iuml", 'ï'),
                new Token(this, "eth", 'ð'),
                new Token(this, "ntilde", 'ñ'),
                new Token(this, "ograve", 'ò'),
                new Token(this, "oacute", 'ó'),
                new Token(this, "ocirc", 'ô'),
                new Token(this, "otilde", 'õ'),
                new Token(this, "ouml", 'ö'),
                new Token(this, "divide", '÷'),
                new Token(this, "oslash", 'ø'),
                new Token(this, "ugrave", 'ù'),
                new Token(this, "uacute", 'ú'),
                new Token(this, "ucirc", 'û'),
                new Token(this, "uuml", 'ü'),
                new Token(this, "yacute", 'ý'),
                new Token(this, "thorn", 'þ'),
                new Token(this, "yuml", 'ÿ'),
                new Token(this, null, '\u0000')
        };

        this.entities = table;
    }

    public static boolean isHtml(String text) {
        boolean bool = false;
        if (text.indexOf("<HTML>") != -1)
            bool = true;
        else if (text.indexOf("<html") != -1)
            bool = true;
        else if (text.indexOf("<BODY") != -1)
            bool = true;
        else if (text.indexOf("<body") != -1)
            bool = true;
        else if (text.indexOf("<A HREF") != -1)
            bool = true;
        else if (text.indexOf("<a href") != -1)
            bool = true;
        else if (text.indexOf("<A href") != -1)
            bool = true;
        else if (text.indexOf("<FONT") != -1)
            bool = true;
        else if (text.indexOf("<font") != -1)
            bool = true;

        return bool;
    }

    public final String stripTags(String text) {
        String original = text;

        if (text == null)
            return null;

        boolean inComment = false;
        boolean inTag = false;
        String result = "";

        // qk holds the character that closes the current quoted or comment section
        char qk = 0;
        char mode = 0;
        while (text.length() > 0) {
            char c = text.charAt(0);
            text = text.substring(1);

            if (c == qk) {
                // a single '-' does not end a comment, only "--" does
                if ((c == '-') && (mode != '-')) {
                    mode = c;
                    continue;
                }
                qk = 0;
            } else if (qk == 0) {
                switch (c) {
                    case '"':
                    case '\'':
                        if (inTag)
                            qk = c;
                        else
                            result = new StringBuffer().append(result).append(c).toString();
                        break;
                    case '&': {
                        TypedValue entity = findEntity(text);
                        if (!inTag)
                            result = new StringBuffer().append(result).append(TypedValue.getType(entity)).toString();
                        text = TypedValue.getName(entity);
                        break;
                    }
                    case '-':
                        if (inComment && (mode == '-'))
                            qk = '-';
                        else if (!inTag)
                            result = new StringBuffer().append(result).append(c).toString();
                        break;
                    case '<':
                        inTag = true;
                        if ((text.length() > 0) &&
                                (text.charAt(0) == '!')) {
                            inComment = true;
                            text = text.substring(1);
                        }
                        break;
                    case '>':
                        if (inTag) {
                            inTag = false;
                            inComment = false;
                        }
                        break;
                    default:
                        if (!inTag)
                            result = new StringBuffer().append(result).append(c).toString();
                        break;
                }
            }
            mode = c;
        }

        if (original.indexOf("<MunduImgUrl>") != -1)
            result = new StringBuffer().append("<MunduImgUrl>").append(result).append("</MunduImgUrl>").toString();
        else if (original.indexOf("<MunduTxtUrl>") != -1)
            result = new StringBuffer().append("<MunduTxtUrl>").append(result).append("</MunduTxtUrl>").toString();
        else if (original.indexOf("<MunduAudioUrl>") != -1)
            result = new StringBuffer().append("<MunduAudioUrl>").append(result).append("</MunduAudioUrl>").toString();

        return result;
    }

    private TypedValue findEntity(String text) {
        TypedValue symbolResult = null;

        if ((text != null) && (text.length() != 0)) {
            int i = 0;

            while ((Token.getName(this.entities[i]) != null) && (symbolResult == null)) {
                if (text.startsWith(new StringBuffer().append(Token.getName(this.entities[i])).toString())) {
                    symbolResult = new TypedValue(this);
                    TypedValue.setName(symbolResult, text.substring(Token.getName(this.entities[i]).length()));
                    TypedValue.setType(symbolResult, Token.getSeparator(this.entities[i]));
                }
                i++;
            }
        }

        if (symbolResult == null) {
            symbolResult = new TypedValue(this);
            TypedValue.setName(symbolResult, text);
            TypedValue.setType(symbolResult, '&');
        } else if (TypedValue.getName(symbolResult).startsWith(";"))
            TypedValue.setName(symbolResult, TypedValue.getName(symbolResult).substring(1));

        return symbolResult;
    }

    public final String toHtml(String s, boolean bold, boolean italic, boolean underline, String color) {
        StringBuffer sb = new StringBuffer(s);
        StringUtil.replace(sb, ":)", ":-)");
        StringUtil.replace(sb, ":(", ":-(");
        StringUtil.replace(sb, ";)", ";-)");

        sb = new StringBuffer(escapeAngleBrackets(sb.toString()));
        wrapSmileys(sb);
        if (bold)
           sb = new StringBuffer().append("<B>").append(sb.toString()).append("</B>");
        if (italic)
            sb = new StringBuffer().append("<I>").append(sb.toString()).append("</I>");
        if (underline)
            sb = new StringBuffer().append("<U>").append(sb.toString()).append("</U>");
        sb = new StringBuffer().append("<HTML><BODY BGCOLOR=\"#ffffff\"><FONT COLOR=\"#").append(color).append("\" LANG=\"0\">").
                append(sb.toString()).append("</FONT></BODY></HTML>");
        return sb.toString();
    }

    private static void wrapSmileys(StringBuffer stringBuffer) {
        final String diff[] = {":-)", ":-(", ";-)", ":-P", "=-O", ":-O", ":-*"};

        // hide escaped brackets so that smileys are not matched inside them
        StringUtil.replace(stringBuffer, "&gt;", "@chatSpecialgt");
        StringUtil.replace(stringBuffer, "&lt;", "@chatSpeciallt");
        for (int i = 0; i < diff.length; i++)
            StringUtil.replace(stringBuffer, diff[i], new StringBuffer().append("<FONT sml=\"MGljcVNtaWxleVNldDAz\">").append(diff[i]).append("</FONT>").toString());
        StringUtil.replace(stringBuffer, "@chatSpecialgt", "&gt;");
        StringUtil.replace(stringBuffer, "@chatSpeciallt", "&lt;");
    }

    private static String escapeAngleBrackets(String s) {
        int i = 0;
        String temp = s;
        while ((i = temp.indexOf('<', i)) != -1) {
            String head = new StringBuffer().append(temp.substring(0, i)).append("&lt;").toString();
            String tail = temp.substring(i + 1, temp.length());
            temp = new StringBuffer().append(head).append(tail).toString();
            i += 4;
        }
        i = 0;
        while ((i = temp.indexOf('>', i)) != -1) {
            String head = new StringBuffer().append(temp.substring(0, i)).append("&gt;").toString();
            String tail = temp.substring(i + 1, temp.length());
            temp = new StringBuffer().append(head).append(tail).toString();
            i += 4;
        }
        return temp;
    }
}
