/*
 * Parses an absolute file path or a file, http, https or resource URL into a scheme, host, port
 * and normalized path, and resolves further paths against the result. parse tells a URL from a
 * bare path, parseFilePath turns bare absolute paths into file URLs, and parseByScheme splits host
 * from path for each scheme before normalizePath resolves dot segments. Instances never change.
 * toString rebuilds a canonical URL that leaves out default ports, and equals and hashCode both go
 * through that string, so inputs that normalize to the same text compare equal.
 */
package com.app.encoding;

import com.app.errors.NullArgumentException;
import java.util.EmptyStackException;
import java.util.Stack;

public final class ParsedUrl {

    private final String scheme;
    private final String host;
    /**
     * -1 for file and resource URLs. For http and https it is the explicit port, or else the
     * default 80 or 443.
     */
    private final int port;
    /**
     * Stored without a leading slash; getPath adds one back for resource URLs only.
     */
    private final String path;

    private ParsedUrl(String scheme, String host, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    public static ParsedUrl parse(String absolutePathOrUrl) {
        if (absolutePathOrUrl == null) {
            throw new NullArgumentException("absolutePathOrUrl");
        }
        // A scheme is recognized only by a literal "://", so "file:" without slashes falls to the
        // next branch.
        int index = absolutePathOrUrl.indexOf("://");
        ParsedUrl result;
        if (index != -1) {
            String protocol = absolutePathOrUrl.substring(0, index);
            String rest = absolutePathOrUrl.substring(index + 3);
            result = parseByScheme(protocol.toLowerCase(), rest);
        } else if (absolutePathOrUrl.startsWith("file:")) {
            String path = absolutePathOrUrl.substring("file:".length());
            // The form "file:/c:/x" has one slash before the drive letter. Dropping it lets
            // parseFilePath see a drive path, while "file:/usr/x" keeps its slash and stays a
            // Unix-style absolute path.
            boolean leadingSlash = path.startsWith("/");
            String leftoverFromSlash = leadingSlash ? path.substring(1) : "";
            if (leadingSlash && isWindowsDrivePath(leftoverFromSlash)) {
                path = leftoverFromSlash;
            }
            result = parseFilePath(path);
        } else {
            result = parseFilePath(absolutePathOrUrl);
        }
        return result;
    }

    private static ParsedUrl parseFilePath(String path) {
        // Either a leading slash or a drive prefix such as "c:" or "c|" counts as absolute.
        // Relative paths are rejected rather than resolved against any directory.
        boolean isAbsolutePath = path.startsWith("/")
                || isWindowsDrivePath(path);
        if (!isAbsolutePath) {
            throw new IllegalArgumentException("File path is not absolute "
                    + path);
        }
        // Goes through the file scheme with host localhost. For example, "/a/b" arrives as rest
        // "localhost//a/b", and the path after the first slash is "/a/b".
        return parseByScheme("file", "localhost/" + path);
    }

    private static boolean isWindowsDrivePath(String path) {
        boolean result = false;
        // Needs a letter followed by ':' or '|'. For example, "c|/dir" and "c:/dir" both qualify,
        // but "/c:/dir" does not.
        if (path.length() >= 2 && StringUtils.isLetter(path.charAt(0))) {
            char ch = path.charAt(1);
            if (ch == ':' || ch == '|') {
                result = true;
            }
        }
        return result;
    }

    private static ParsedUrl parseByScheme(String protocol, String rest) {
        ParsedUrl result;
        // The first slash separates authority from path. For example, "host:8080/a/b" gives the
        // authority "host:8080" and the path "a/b".
        int index = rest.indexOf("/");
        if (protocol.equals("http") || protocol.equals("https")) {
            if (index == -1) {
                // With no slash, the whole rest is the authority and the path is empty.
                result = parseHttp(protocol, rest, "");
            } else {
                String authority = rest.substring(0, index);
                String path = rest.substring(index + 1);
                result = parseHttp(protocol, authority, path);
            }
        } else if (protocol.equals("file")) {
            if (index == -1) {
                throw new IllegalArgumentException("Incomplete file URL "
                        + protocol + "://" + rest);
            }
            String host = rest.substring(0, index);
            String rawPath = rest.substring(index + 1);
            String path = rawPath;
            // Drive paths are rewritten to the lowercase "x:" form. For example, "C|\Dir" becomes
            // "c:/dir", the same path that "c:/dir" gives.
            if (isWindowsDrivePath(path)) {
                path = normalizeWindowsDrivePath(path);
            }
            boolean empty = host.length() == 0;
            if (!empty && !host.equalsIgnoreCase("localhost")) {
                throw new IllegalArgumentException(
                        "Remote file URLs not allowed");
            }
            result = new ParsedUrl("file", "", -1, normalizePath(path));
        } else if (protocol.equals("resource")) {
            if (StringUtils.isEmpty(rest)) {
                throw new IllegalArgumentException("Resource path is missing.");
            }
            // Rejects colons, whitespace, backslashes and the characters ! | ? # before any
            // normalization happens.
            int illegal = StringUtils.indexOfAny(rest, ": \t\n\r\\!|?#");
            if (illegal != -1) {
                char ch = rest.charAt(illegal);
                throw new IllegalArgumentException(
                        "Resource paths may not contain the character " + ch);
            }
            String absoluteResourcePath = normalizePath(rest);
            // Stored without a leading slash. getPath prefixes one, so resource paths always come
            // back absolute.
            result = new ParsedUrl("resource", "",
                    -1, stripLeadingSlash(absoluteResourcePath));
        } else {
            throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
        return result;
    }

    // Lower-cases the path, uses forward slashes and writes the drive as "x:".
    private static String normalizeWindowsDrivePath(String path) {
        String result = stripLeadingSlash(path.toLowerCase().replace('\\', '/'));
        // Replaces the second character with ':'. For example, "C|" becomes "c:", and because that
        // is only a drive, the next step turns it into "c:/".
        result = result.charAt(0) + ":" + result.substring(2);
        if (result.length() == 2) {
            result += "/";
        }
        return result;
    }

    private static String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static ParsedUrl parseHttp(String protocol, String authority,
            String path) {
        ParsedUrl result;
        if (protocol.equals("http") || protocol.equals("https")) {
            // When no port is given, it follows the scheme: 80 for http, 443 for https.
            int defaultPort = protocol.equals("http") ? 80 : 443;
            int offset = authority.indexOf("@");
            // The port colon is searched only after any '@', so a colon in the user part is not
            // taken as the port. For example, "user:pw@host:81" gives the host "user:pw@host" and
            // port 81. With no '@', offset is -1 and the search starts at 0.
            int port = authority.indexOf(":", offset + 1);
            if (port == -1) {
                result = create(protocol, authority, defaultPort, path);
            } else {
                // A non-numeric port makes Integer.parseInt throw NumberFormatException out of
                // parse.
                result = create(protocol, authority.substring(0, port),
                        Integer.parseInt(authority.substring(port + 1)), path);
            }
        } else {
            throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
        return result;
    }

    private static ParsedUrl create(String protocol, String host, int port,
            String path) {
        // http paths pass through normalizeUrl, so their dot segments are resolved too, and they
        // are stored without a leading slash.
        return new ParsedUrl(protocol, host, port, stripLeadingSlash(
                normalizeUrl(path)));
    }

    private static String normalizeUrl(String absolutePathOrUrl) {
        String result;
        int index = absolutePathOrUrl.indexOf("://");
        // When the path itself holds "://", that prefix is kept as written and only the rest is
        // normalized recursively. For a file prefix, the kept part extends through the host and
        // its following slash.
        if (index != -1) {
            String prefix = absolutePathOrUrl.substring(0, index + 3);
            if (prefix.equalsIgnoreCase("file://")) {
                prefix = absolutePathOrUrl.substring(0, absolutePathOrUrl
                        .indexOf('/', prefix.length()) + 1);
            }
            result = prefix + normalizeUrl(absolutePathOrUrl.substring(prefix
                    .length()));
        } else {
            result = normalizePath(absolutePathOrUrl);
        }
        return result;
    }

    // Resolves "." and ".." segments and collapses double slashes.
    private static String normalizePath(String path) {
        String[] elements = StringUtils.split(path, '/');
        Stack normalized = new Stack();
        for (int i = 0; i < elements.length; i++) {
            // ".." pops the previous segment. For example, "a/.." leaves nothing, while "a/../.."
            // pops an empty stack and fails with the path in the message.
            if (elements[i].equals("..")) {
                try {
                    normalized.pop();
                    // An absolute path's empty first segment is its root, which may not be popped.
                    if (normalized.isEmpty() && elements[0].length() == 0) {
                        throw new EmptyStackException();
                    }
                } catch (EmptyStackException e) {
                    throw new IllegalArgumentException("Path, " + path
                            + ", references above root");
                }
            } else if (elements[i].equals(".")) {
                // "." names the folder itself and adds no segment, so a following ".." pops a real one.
            } else {
                normalized.push(elements[i]);
            }
        }
        String result = StringUtils.join(normalized, "/");
        // A path ending in "/." or "/.." names a folder, so the result keeps a trailing slash. For
        // example, "a/b/.." becomes "a/".
        boolean trailingSlash = path.endsWith("/.") || path.endsWith("/..");
        if (trailingSlash) {
            result += "/";
        }
        // Collapses doubled slashes left by empty segments or by the slash just added.
        result = replaceAll(result, "//", "/");
        return result;
    }

    private static String replaceAll(String string, String expression,
            String replacement) {
        String result = string;
        // Searches again from the start after every replacement, so "///" collapses fully to "/".
        while (true) {
            int index = result.indexOf(expression);
            if (index == -1) {
                return result;
            }
            result = result.substring(0, index) + replacement
                    + result.substring(index + expression.length());
        }
    }

    public final String getPath() {
        String result;
        boolean isResource = scheme.equals("resource");
        if (isResource) {
            result = "/" + path;
        } else {
            result = path;
        }
        return result;
    }

    @Override
    public final String toString() {
        return scheme + "://" + host + portSuffix() + "/" + path;
    }

    private String portSuffix() {
        String result;
        boolean isHttp = scheme.equals("http");
        if (isHttp) {
            result = port == 80 ? "" : ":" + port;
        } else {
            boolean isHttps = scheme.equals("https");
            if (isHttps) {
                result = port == 443 ? "" : ":" + port;
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * A full URL replaces this one. A leading slash, or a drive path on a file URL, is taken from
     * the root of this scheme and host. Anything else is added to this URL's path.
     */
    public final ParsedUrl resolve(String pathOrUrl) {
        ParsedUrl result;
        if (isUrl(pathOrUrl)) {
            result = parse(pathOrUrl);
        } else {
            String prefix = scheme + "://" + host + portSuffix() + "/";
            if (pathOrUrl.startsWith("/")) {
                result = parse(prefix + pathOrUrl);
            } else if (scheme.equals("file") && isWindowsDrivePath(pathOrUrl)) {
                result = parse(prefix + pathOrUrl);
            } else {
                String path = pathOrUrl;
                if (!this.path.endsWith("/")) {
                    // Unless this path ends in '/', its last segment is stepped out of. For
                    // example, path "a/b.html" with "c.png" parses "a/b.html/../c.png", which
                    // normalizes to "a/c.png".
                    path = "/../" + path;
                }
                result = parse(prefix + getPath() + path);
            }
        }
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        boolean result;
        if (object instanceof ParsedUrl) {
            ParsedUrl otherUrl = (ParsedUrl) object;
            result = toString().equals(otherUrl.toString());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return toString().hashCode();
    }

    /**
     * Only these four schemes count, in any case. Anything else, including a bare "file:" path, is
     * treated as a plain path.
     */
    public static boolean isUrl(String pathOrUrl) {
        if (pathOrUrl == null) {
            throw new NullArgumentException("path");
        }
        boolean result;
        if (pathOrUrl.toLowerCase().startsWith("file://")) {
            result = true;
        } else if (pathOrUrl.toLowerCase().startsWith("http://")) {
            result = true;
        } else if (pathOrUrl.toLowerCase().startsWith("https://")) {
            result = true;
        } else if (pathOrUrl.toLowerCase().startsWith("resource://")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isResource() {
        return scheme.equalsIgnoreCase("resource");
    }
}
