/*
 * Stands in for the content server that the Lyrics Player's server pages come from: the web
 * server that HttpFetcher reaches through its proxy setting (it sends the whole URL,
 * "GET http://localhost:18080/path HTTP/1.0", and keeps the socket for the next request) and
 * that ZMFMain.httpPost sends forms to as multipart bodies. Plain Java SE, no libraries.
 *
 * Usage: java -cp target/lyricsplayer-stubs.jar stubs.ContentServer [port] [folder]
 * (port 18080, folder stubs/content). It answers:
 *   /<file>      the files of the folder (.zpml as UTF-8 text, .png as image/png), 404 otherwise
 *   /            the folder's index.zpml
 *   /answer      a page listing the form fields it got (GET query, or a multipart or
 *                urlencoded POST body)
 *   /news.zpml   a page that is new on every request and reloads itself (REFRESH)
 *   /poll.zpml   a few new lines on every request, for a POLLING widget to append
 * Every answer has a Content-Length (HttpFetcher reads exactly that much) and the connection
 * stays open for further requests until the client closes it.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {
    private static final String ZPML = "text/plain; charset=utf-8";
    private static final String SOFT_KEY_BAR = "<x=\"0\" y=\"300\" w=\"240\" h=\"20\" at=\"RECT\" c=\"#00438E\" pf=\"1\">\n";

    /** An answer to one request. */
    private static class Answer {
        final String status;
        final String type;
        final byte[] body;

        Answer(String status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final File folder;
    private int newsCount;
    private int pollCount;

    public ContentServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        ContentServer server = new ContentServer(folder);
        ServerSocket listener = new ServerSocket(port);
        System.out.println("ContentServer listening on port " + port + ", serving " + folder.getAbsolutePath());
        int connections = 0;
        while (true) {
            Socket socket = listener.accept();
            int number = ++connections;
            new Thread(() -> server.serve(socket, number)).start();
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    private void serve(Socket socket, int number) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null)
                    break;
                if (requestLine.isEmpty())
                    continue;
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String[] words = requestLine.split(" ");
                if (words.length < 2) {
                    System.out.println("[" + number + "] bad request: " + requestLine);
                    break;
                }
                String method = words[0];
                String target = words[1];
                String version = words.length > 2 ? words[2] : "HTTP/1.0";
                if (headers.getOrDefault("expect", "").equalsIgnoreCase("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                Answer answer = answer(method, target, headers, body);

                String connection = headers.getOrDefault("connection", "").toLowerCase();
                boolean keepAlive = connection.equals("keep-alive")
                        || (version.equals("HTTP/1.1") && !connection.equals("close"));
                String head = "HTTP/1.0 " + answer.status + "\r\n"
                        + "Content-Type: " + answer.type + "\r\n"
                        + "Content-Length: " + answer.body.length + "\r\n"
                        + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (!method.equals("HEAD"))
                    out.write(answer.body);
                out.flush();
                System.out.println("[" + number + "] " + method + " " + target + " -> " + answer.status
                        + ", " + answer.body.length + " bytes");
                if (!keepAlive)
                    break;
            }
        } catch (IOException e) {
            System.out.println("[" + number + "] " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private Answer answer(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        String path = target;
        if (path.startsWith("http://")) {
            // a proxy request names the whole URL
            int slash = path.indexOf('/', "http://".length());
            path = slash < 0 ? "/" : path.substring(slash);
        }
        String query = "";
        int mark = path.indexOf('?');
        if (mark >= 0) {
            query = path.substring(mark + 1);
            path = path.substring(0, mark);
        }
        String base = "http://" + headers.getOrDefault("host", "localhost:18080");
        if (path.equals("/answer"))
            return page(answerPage(method, query, headers, body, base));
        if (path.equals("/news.zpml"))
            return page(newsPage(base));
        if (path.equals("/poll.zpml"))
            return page(pollLines());
        if (path.equals("/"))
            path = "/index.zpml";
        File file = new File(folder, path);
        String inside = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(inside) || !file.isFile())
            return new Answer("404 Not Found", ZPML, notFoundPage(path, base).getBytes(StandardCharsets.UTF_8));
        String name = file.getName();
        String type = name.endsWith(".zpml") ? ZPML : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Answer("200 OK", type, Files.readAllBytes(file.toPath()));
    }

    private static Answer page(String text) {
        return new Answer("200 OK", ZPML, text.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ pages

    /** The white page, its content lines, then the header with its title and the soft key bar. */
    private static String layout(String title, String content) {
        return "<title=\"" + title + "\" x=\"0\" y=\"0\" w=\"240\" h=\"320\" at=\"RECT\" c=\"#FFFFFF\" pf=\"1\">\n"
                + content
                + "<x=\"0\" y=\"0\" w=\"240\" h=\"40\" at=\"RECT\" c=\"#00438E\" pf=\"1\">\n"
                + "<x=\"0\" y=\"10\" w=\"240\" h=\"20\" txt=\"" + title + "\" c=\"#FFFFFF\" halign=\"CENTER\" fontstyle=\"STYLE_BOLD\" pf=\"1\">\n"
                + SOFT_KEY_BAR;
    }

    private static String text(int y, String text, String style) {
        return "<x=\"8\" y=\"" + y + "\" w=\"224\" txt=\"" + text + "\" c=\"#000000\""
                + (style == null ? "" : " fontstyle=\"" + style + "\"") + ">\n";
    }

    private static String link(int y, String href, String text) {
        return "<x=\"8\" y=\"" + y + "\" w=\"224\" h=\"20\" at=\"HTTPGET\" href=\"" + href + "\" txt=\"" + text + "\" c=\"#00438E\" fs=\"1\">\n";
    }

    /** Lists the fields of a form: the query's, then the body's. */
    private static String answerPage(String method, String query, Map<String, String> headers, byte[] body, String base) {
        List<String> fields = new ArrayList<>();
        readQuery(query, fields);
        String type = headers.getOrDefault("content-type", "");
        if (type.toLowerCase().startsWith("multipart/form-data"))
            readMultipart(body, boundaryOf(type), fields);
        else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            readQuery(new String(body, StandardCharsets.ISO_8859_1), fields);

        StringBuilder list = new StringBuilder(method + " /answer, " + fields.size()
                + (fields.size() == 1 ? " field:" : " fields:"));
        for (String field : fields)
            list.append('\n').append(field);
        String content = link(48, base + "/form.zpml", "Back to the form")
                + link(70, base + "/index.zpml", "Start page")
                + text(96, list.toString(), null);
        return layout("Answer", content);
    }

    private synchronized int nextNews() {
        return ++newsCount;
    }

    private synchronized int nextPoll() {
        return ++pollCount;
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /** New on every request; its REFRESH widget asks for it again after 5 seconds. */
    private String newsPage(String base) {
        int n = nextNews();
        String content = "<x=\"0\" y=\"0\" w=\"0\" h=\"0\" at=\"REFRESH\" href=\"" + base + "/news.zpml\" v=\"5\">\n"
                + text(52, "News " + n + " at " + now(), "STYLE_BOLD")
                + text(76, "The server makes this page anew on every request, so every 5 seconds"
                        + " the page is reloaded and shows the next number and time.", "SIZE_SMALL")
                + link(160, base + "/index.zpml", "Start page");
        return layout("News", content);
    }

    /** A few lines for the POLLING widget of polling.zpml to append below its text. */
    private String pollLines() {
        int n = nextPoll();
        return text(150, "Poll " + n + " at " + now(), "STYLE_BOLD")
                + text(170, "Line " + n + "a from the server", "SIZE_SMALL")
                + text(186, "Line " + n + "b from the server", "SIZE_SMALL");
    }

    private static String notFoundPage(String path, String base) {
        return layout("Not found", text(52, "Not found: " + clean(path), null) + link(100, base + "/index.zpml", "Start page"));
    }

    // ------------------------------------------------------------------ forms

    /** Adds "name = value" for each pair of a query (name=value&...); empty pairs are skipped. */
    private static void readQuery(String query, List<String> fields) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.add(clean(decode(name)) + " = " + clean(decode(value)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String boundaryOf(String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0)
            return "";
        String boundary = contentType.substring(at + "boundary=".length());
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0)
            boundary = boundary.substring(0, semicolon);
        return boundary.trim().replace("\"", "");
    }

    /**
     * Adds "name = value" for each text part and "name: file of N bytes" for each file part.
     * ZMFMain.httpPost writes an extra CRLF before the closing boundary, so the last part
     * drops a CRLF that it ends with.
     */
    private static void readMultipart(byte[] body, String boundary, List<String> fields) {
        if (boundary.isEmpty())
            return;
        // with a CRLF in front, every boundary line is CRLF "--" boundary
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-')
                break;
            int next = indexOf(data, delimiter, start);
            if (next < 0)
                break;
            int end = next;
            boolean last = next + delimiter.length + 1 < data.length
                    && data[next + delimiter.length] == '-' && data[next + delimiter.length + 1] == '-';
            if (last && end - start >= 2 && data[end - 2] == '\r' && data[end - 1] == '\n')
                end -= 2;
            readPart(data, start, end, fields);
            at = next;
        }
    }

    private static void readPart(byte[] data, int start, int end, List<String> fields) {
        int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headEnd < 0 || headEnd > end)
            return;
        String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
        int contentStart = headEnd + 4;
        String name = "";
        int at = head.indexOf(" name=\"");
        if (at < 0)
            at = head.indexOf(";name=\"");
        if (at >= 0) {
            int from = at + " name=\"".length();
            int to = head.indexOf('"', from);
            name = to < 0 ? head.substring(from) : head.substring(from, to);
        }
        if (head.contains("filename="))
            fields.add(clean(name) + ": file of " + (end - contentStart) + " bytes");
        else
            fields.add(clean(name) + " = " + clean(new String(data, contentStart, end - contentStart, StandardCharsets.UTF_8)));
    }

    /** Makes text safe inside a txt="..." value on one line. */
    private static String clean(String text) {
        String safe = text.replace('"', '\'').replace('\\', '/').replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        return safe.length() > 200 ? safe.substring(0, 200) + "..." : safe;
    }

    // ------------------------------------------------------------------ reading

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    /** A line without its CRLF, or null when the stream ends first. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            line.write(b);
        if (b == -1 && line.size() == 0)
            return null;
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** The request's body: Content-Length bytes, or chunks, or nothing. */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.containsKey("content-length")) {
            readFully(in, Integer.parseInt(headers.get("content-length")), body);
        } else if (headers.getOrDefault("transfer-encoding", "").equalsIgnoreCase("chunked")) {
            while (true) {
                String size = readLine(in);
                if (size == null)
                    break;
                int semicolon = size.indexOf(';');
                int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
                if (length == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    }
                    break;
                }
                readFully(in, length, body);
                readLine(in);
            }
        }
        return body.toByteArray();
    }

    private static void readFully(InputStream in, int length, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, length));
            if (n < 0)
                throw new IOException("body ended early");
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
