/*
 * StandInServer: a STAND-IN for the game's web server (the real server is not part of this project).
 * It answers PageScreen's requests in PageScreen's wire format, computed from the request and from
 * the data files beside it in stubs/. JDK only. Start from the project folder:
 *
 *     java stubs/StandInServer.java 8765 [data folder, default stubs]
 *
 * Every answer is framed `N^payload`. Request kinds (query after `serverURL` = http://127.0.0.1:PORT/x?):
 *   p=mg&u=..&s=<sid>&d=<piece>  one piece of a long request: d form-decoded to bytes and appended; answer the 12-byte sid
 *   s=<sid> (no p)               the reassembled request (UTF-8, split on & and = without decoding again), answered as below
 *   i=<name>                     PNG drawn from stubs/images.txt (unknown names: a 16x16 square coloured from the name)
 *   p=download&id=<cw>           crossword blob (CW| layout) from stubs/crosswords/<cw>.txt; "NO" if there is no such file
 *   p=skin&name=<t>&sizes=a,b    per size `u16 len + PNG`: strip of 4 square tiles (empty, block, cursor, word) from stubs/skins.txt; "NO" if unknown
 *   p=da&n=<name>                "NO", or the stored upload: 24-byte header + UTF r + UTF l
 *   p=upload&n=..&d=..&r=..&l=.. stores the upload per name (printed to stdout), answers "OK"
 *   anything else                a page: zlib(i64 expiration + elements) from stubs/pages/<p>.txt (no p: home.txt; unknown: missing.txt)
 * Pages (stubs/pages): home (records UID REG SOLVE BR|ABOUT TEXT_COLOR_FOCUSED SCROLLBAR_COLOR SCROLLBAR_COLOR_BACK
 *   GETTEXTBOX_TILE_3X3 EDITBOX_TILE_3X3 BACKGROUND_TILE_3X3_FOCUSED; image logo; one link per crossword to p=cw;
 *   links to form, popup 1, forums, uploadStatus), cw (CROSSWORD_NAME + download&id=<id>), form (text, masked,
 *   checkbox, radio, select, submit&p=formresult, CMD|HIDDEN), formresult (echoes the submitted values), forums
 *   (cached 10 min, reload, redirect), support (scroll pane, images 4/15/16, gradient, border, box, sms&, wap&, exit,
 *   quit), ds (traffic), uploadStatus (stored uploads), smsresult, missing.
 *
 * Page file format: one element a line, `#` starts a comment line. Numbers may be W, H (the client's c=WxH),
 * Y (the y below the last @ generator) or a number, followed by +n -n *n /n. `${k}` in any field is replaced
 * by a request parameter or a computed value (W, H, uid, id's crossword: title width height level theme across
 * down; ${unmask:k} undoes the masked-input scrambling). Colours are ARGB hex. Align: left, center, right.
 *   expires 0|+ms            bg|border x y w h c          gradient x y w h c1 c2
 *   image x y name           imagesized x y w h name      embed x y name          embedsized x y w h name
 *   text|line x y w h c align TEXT                       link|linkline x y w h c action TEXT
 *   scroll x y w h / endscroll                           box x y w h action / endbox
 *   button x y w h c default|normal action TEXT          checkbox|radio x y w h c value LABEL
 *   select x y w h c value opt|opt|...                   input|masked x y w h c maxlen name allowed|- INITIAL
 *   record NAME VALUE        command NAME VALUE (CMD|NAME)          delete NAME
 *   popup id label>action|label>action ...
 *   @crosswords|@params|@uploads x y w rowh c   (one link/line per crossword, submitted value, stored upload)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public class StandInServer {
    static Path dir;
    static final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
    static final Map<String, Upload> uploads = new LinkedHashMap<>();
    static int sidCounter, uidCounter;
    static final List<String> BOOKKEEPING = List.of("p", "c", "f", "u", "b", "t", "a", "v", "h", "r", "m", "s", "d");

    record Upload(byte[] header, String caption, String data, boolean hasData) {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dir = Path.of(args.length > 1 ? args[1] : Files.isDirectory(Path.of("stubs")) ? "stubs" : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/x? data " + dir.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        byte[] payload;
        try {
            synchronized (StandInServer.class) {
                payload = answer(raw == null ? "" : raw);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            payload = new byte[0];
        }
        System.out.println("GET ?" + raw + " -> " + payload.length + " bytes");
        System.out.flush();
        byte[] head = (payload.length + "^").getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, head.length + payload.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(head);
            os.write(payload);
        }
    }

    static byte[] answer(String raw) throws Exception {
        Map<String, String> rawq = split(raw);
        Map<String, String> q = new LinkedHashMap<>();
        rawq.forEach((k, v) -> q.put(k, utf(formDecode(v))));
        if ("mg".equals(q.get("p"))) {
            String sid = q.getOrDefault("s", "");
            if (sid.isEmpty()) {
                sid = String.format("%012d", ++sidCounter);
            }
            sessions.computeIfAbsent(sid, k -> new ByteArrayOutputStream()).write(formDecode(rawq.getOrDefault("d", "")));
            return sid.getBytes(StandardCharsets.US_ASCII);
        }
        if (q.get("p") == null && q.containsKey("s") && !q.containsKey("i")) {
            ByteArrayOutputStream pieces = sessions.remove(q.get("s"));
            if (pieces == null) {
                return new byte[0];
            }
            String query = utf(pieces.toByteArray());
            System.out.println("reassembled: " + query);
            q.clear();
            q.putAll(split(query));
        }
        String p = q.get("p");
        if (q.containsKey("i")) {
            return Images.png(q.get("i"));
        } else if ("download".equals(p)) {
            Crossword cw = Crossword.load(q.getOrDefault("id", ""));
            return cw == null ? ascii("NO") : cw.blob();
        } else if ("skin".equals(p)) {
            return Images.skin(q.getOrDefault("name", ""), q.getOrDefault("sizes", ""));
        } else if ("da".equals(p)) {
            Upload u = uploads.get(q.getOrDefault("n", ""));
            if (u == null || !u.hasData()) {
                return ascii("NO");
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.write(u.header());
            out.writeUTF(u.caption());
            out.writeUTF(u.data());
            return bo.toByteArray();
        } else if ("upload".equals(p)) {
            String n = q.getOrDefault("n", "");
            boolean hasData = q.containsKey("d");
            byte[] header = new byte[24];
            String d = q.getOrDefault("d", "");
            for (int i = 0; i < 24 && 2 * i + 2 <= d.length(); i++) {
                header[i] = (byte) Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
            }
            uploads.put(n, new Upload(header, q.getOrDefault("r", ""), q.getOrDefault("l", ""), hasData));
            System.out.println("UPLOAD n=" + n + " d=" + d + " r=" + q.get("r") + " l=" + q.get("l"));
            return ascii("OK");
        }
        return Page.build(p == null || p.isEmpty() ? "home" : p, q);
    }

    /** Splits a query on & and = (the first value of a name wins). */
    static Map<String, String> split(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            m.putIfAbsent(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
        }
        return m;
    }

    /** Form-decodes to bytes: + is a space, %XX a byte; a stray % stays as it is. */
    static byte[] formDecode(String s) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bo.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bo.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                bo.write(c);
            }
        }
        return bo.toByteArray();
    }

    static int hex(char c) {
        return Character.digit(c, 16);
    }

    /** The client encodes with writeUTF (modified UTF-8: U+0000 is C0 80); decode that, else plain UTF-8. */
    static String utf(byte[] b) {
        if (b.length < 65536) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                new DataOutputStream(bo).writeShort(b.length);
                bo.write(b);
                return new DataInputStream(new ByteArrayInputStream(bo.toByteArray())).readUTF();
            } catch (IOException e) {
                // not modified UTF-8
            }
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static int color(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    static List<String> dataLines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                out.add(line.trim());
            }
        }
        return out;
    }

    /** A crossword from stubs/crosswords/<name>.txt: header lines, grid:, across:, down: (ANSWER: clue). */
    static class Crossword {
        String title = "", theme = "";
        int id, level, width, height;
        List<String> rows = new ArrayList<>();
        List<String> across = new ArrayList<>(), down = new ArrayList<>();

        static Crossword load(String name) throws IOException {
            Path file = dir.resolve("crosswords").resolve(name + ".txt");
            if (!name.matches("[A-Za-z0-9_-]+") || !Files.exists(file)) {
                return null;
            }
            Crossword cw = new Crossword();
            Map<String, List<String>> acrossClues = new HashMap<>(), downClues = new HashMap<>();
            Map<String, List<String>> section = null;
            boolean grid = false;
            for (String line : dataLines(file)) {
                int colon = line.indexOf(':');
                String key = colon < 0 ? "" : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (line.equals("grid:")) {
                    grid = true;
                } else if (line.equals("across:") || line.equals("down:")) {
                    grid = false;
                    section = line.equals("across:") ? acrossClues : downClues;
                } else if (grid) {
                    cw.rows.add(line);
                } else if (section != null) {
                    section.computeIfAbsent(key.toUpperCase(), k -> new ArrayList<>()).add(value);
                } else if (key.equals("title")) {
                    cw.title = value;
                } else if (key.equals("theme")) {
                    cw.theme = value;
                } else if (key.equals("id")) {
                    cw.id = Integer.parseInt(value);
                } else if (key.equals("level")) {
                    cw.level = Integer.parseInt(value);
                }
            }
            cw.height = cw.rows.size();
            cw.width = cw.rows.get(0).length();
            for (int r = 0; r < cw.height; r++) {
                for (int c = 0; c < cw.width; c++) {
                    if (cw.letter(r, c) && !cw.letter(r, c - 1) && cw.letter(r, c + 1)) {
                        cw.across.add(clue(file, acrossClues, cw.word(r, c, 0, 1)));
                    }
                    if (cw.letter(r, c) && !cw.letter(r - 1, c) && cw.letter(r + 1, c)) {
                        cw.down.add(clue(file, downClues, cw.word(r, c, 1, 0)));
                    }
                }
            }
            return cw;
        }

        static String clue(Path file, Map<String, List<String>> clues, String word) {
            List<String> l = clues.get(word);
            if (l == null || l.isEmpty()) {
                throw new IllegalStateException(file + ": no clue for " + word);
            }
            return l.remove(0);
        }

        boolean letter(int r, int c) {
            return r >= 0 && c >= 0 && r < height && c < width && rows.get(r).charAt(c) != '#';
        }

        String word(int r, int c, int dr, int dc) {
            StringBuilder sb = new StringBuilder();
            for (; letter(r, c); r += dr, c += dc) {
                sb.append(rows.get(r).charAt(c));
            }
            return sb.toString();
        }

        /** UTF title | int id | byte level | UTF theme | byte W | byte H | UTF grid | short nA, UTFs | short nD, UTFs */
        byte[] blob() throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeUTF(title);
            out.writeInt(id);
            out.writeByte(level);
            out.writeUTF(theme);
            out.writeByte(width);
            out.writeByte(height);
            out.writeUTF(String.join("", rows));
            out.writeShort(across.size());
            for (String s : across) {
                out.writeUTF(s);
            }
            out.writeShort(down.size());
            for (String s : down) {
                out.writeUTF(s);
            }
            return bo.toByteArray();
        }

        static List<String> names() throws IOException {
            List<String> names = new ArrayList<>();
            try (var files = Files.list(dir.resolve("crosswords"))) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".txt")).sorted()
                    .forEach(f -> names.add(f.substring(0, f.length() - 4)));
            }
            return names;
        }
    }

    /** PNGs drawn from stubs/images.txt (name width height kind colour1 colour2) and stubs/skins.txt. */
    static class Images {
        static byte[] png(String name) throws IOException {
            for (String line : dataLines(dir.resolve("images.txt"))) {
                String[] f = line.split("\\s+");
                if (f[0].equals(name)) {
                    return encode(draw(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], color(f[4]), color(f[5])));
                }
            }
            return encode(draw(16, 16, "fill", 0xFF000000 | name.hashCode() & 0xFFFFFF, 0));
        }

        static BufferedImage draw(int w, int h, String kind, int c1, int c2) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            if (kind.equals("gradient")) {
                for (int y = 0; y < h; y++) {
                    g.setColor(new Color(mix(c1, c2, y, h), true));
                    g.drawLine(0, y, w - 1, y);
                }
            } else {
                g.setColor(new Color(kind.equals("frame") ? c2 : c1, true));
                g.fillRect(0, 0, w, h);
                if (kind.equals("frame")) {
                    g.setColor(new Color(c1, true));
                    g.drawRect(0, 0, w - 1, h - 1);
                    g.drawRect(1, 1, w - 3, h - 3);
                }
            }
            g.dispose();
            return img;
        }

        static int mix(int a, int b, int i, int n) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int x = a >>> shift & 255, y = b >>> shift & 255;
                out |= (x + (y - x) * i / Math.max(1, n - 1)) << shift;
            }
            return out;
        }

        static byte[] encode(BufferedImage img) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        }

        /** For each size: u16 length + PNG of 4 tiles of size px (empty, block, cursor, word); "NO" for an unknown skin. */
        static byte[] skin(String name, String sizes) throws IOException {
            for (String line : dataLines(dir.resolve("skins.txt"))) {
                String[] f = line.split("\\s+");
                if (!f[0].equals(name)) {
                    continue;
                }
                int[] fills = {color(f[1]), color(f[2]), color(f[3]), color(f[4])};
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bo);
                for (String size : sizes.split(",")) {
                    int s = Integer.parseInt(size.trim());
                    BufferedImage img = new BufferedImage(4 * s, s, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = img.createGraphics();
                    for (int t = 0; t < 4; t++) {
                        g.setColor(new Color(fills[t], true));
                        g.fillRect(t * s, 0, s, s);
                        g.setColor(new Color(color(f[5]), true));
                        g.drawRect(t * s, 0, s - 1, s - 1);
                    }
                    g.dispose();
                    byte[] png = encode(img);
                    out.writeShort(png.length);
                    out.write(png);
                }
                return bo.toByteArray();
            }
            return ascii("NO");
        }
    }

    /** A page built from stubs/pages/<name>.txt: zlib(i64 expiration + elements). */
    static class Page {
        static final Map<String, Integer> FIXED = new HashMap<>();
        static {
            String[] spec = {"expires 1", "bg 5", "border 5", "gradient 6", "image 3", "imagesized 5", "embed 3",
                "embedsized 5", "text 6", "line 6", "link 6", "linkline 6", "scroll 4", "endscroll 0", "box 5",
                "endbox 0", "button 7", "checkbox 6", "radio 6", "select 6", "input 8", "masked 8", "record 1",
                "command 1", "delete 1", "popup 1", "@crosswords 5", "@params 5", "@uploads 5"};
            for (String s : spec) {
                FIXED.put(s.split(" ")[0], Integer.parseInt(s.split(" ")[1]));
            }
        }

        Map<String, String> vars = new HashMap<>();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        long expiration;
        int nextY;

        static byte[] build(String name, Map<String, String> q) throws IOException {
            Path file = dir.resolve("pages").resolve(name + ".txt");
            if (!name.matches("[A-Za-z0-9_-]+") || !Files.exists(file)) {
                file = dir.resolve("pages").resolve("missing.txt");
            }
            Page page = new Page();
            page.vars.putAll(q);
            page.vars.put("p", name);
            String[] size = q.getOrDefault("c", "176x220").split("x");
            page.vars.put("W", size[0]);
            page.vars.put("H", size.length > 1 ? size[1] : "220");
            page.vars.put("uid", q.containsKey("u") && !q.get("u").isEmpty() ? q.get("u") : "u" + (1000 + ++uidCounter));
            Crossword cw = Crossword.load(q.getOrDefault("id", ""));
            if (cw != null) {
                page.vars.putAll(Map.of("title", cw.title, "width", "" + cw.width, "height", "" + cw.height,
                    "level", "" + cw.level, "theme", cw.theme, "across", "" + cw.across.size(), "down", "" + cw.down.size()));
            }
            for (String line : dataLines(file)) {
                page.element(line, true);
            }
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            new DataOutputStream(plain).writeLong(page.expiration);
            plain.write(page.bo.toByteArray());
            Deflater deflater = new Deflater();
            deflater.setInput(plain.toByteArray());
            deflater.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                zipped.write(buf, 0, deflater.deflate(buf));
            }
            return zipped.toByteArray();
        }

        String subst(String s) {
            StringBuilder sb = new StringBuilder();
            int i = 0, open;
            while ((open = s.indexOf("${", i)) >= 0 && s.indexOf('}', open) > 0) {
                int close = s.indexOf('}', open);
                String key = s.substring(open + 2, close);
                String value;
                if (key.startsWith("unmask:")) {
                    char[] v = vars.getOrDefault(key.substring(7), "").toCharArray();
                    int[] mask = {1, 7, 5, 3};
                    for (int j = 0; j < v.length; j++) {
                        v[j] ^= mask[j & 3];
                    }
                    value = new String(v);
                } else {
                    value = vars.getOrDefault(key, "");
                }
                sb.append(s, i, open).append(value);
                i = close + 1;
            }
            return sb.append(s.substring(i)).toString();
        }

        /** W, H, Y or a number, then +n -n *n /n, left to right. */
        int num(String expr) {
            String[] parts = expr.split("(?=[-+*/])");
            int v = 0;
            for (int i = 0; i < parts.length; i++) {
                String t = parts[i];
                char op = i == 0 ? '=' : t.charAt(0);
                String term = i == 0 ? t : t.substring(1);
                int x = term.equals("W") ? Integer.parseInt(vars.get("W")) : term.equals("H") ? Integer.parseInt(vars.get("H"))
                    : term.equals("Y") ? nextY : Integer.parseInt(term);
                v = op == '=' ? x : op == '+' ? v + x : op == '-' ? v - x : op == '*' ? v * x : v / x;
            }
            return v;
        }

        void rect(String[] f, int from) throws IOException {
            for (int i = from; i < from + 4; i++) {
                out.writeShort(num(f[i]));
            }
        }

        void element(String line, boolean substitute) throws IOException {
            String kind = line.split("\\s+", 2)[0];
            Integer fixed = FIXED.get(kind);
            if (fixed == null) {
                throw new IllegalArgumentException("unknown element: " + line);
            }
            String[] raw = line.split("\\s+", fixed + 2);
            String[] f = new String[fixed + 2];
            for (int i = 0; i < f.length; i++) {
                f[i] = i >= raw.length ? "" : substitute ? subst(raw[i]) : raw[i];
            }
            String rest = f[fixed + 1];
            switch (kind) {
                case "expires" -> expiration = f[1].startsWith("+") ? System.currentTimeMillis() + Long.parseLong(f[1].substring(1)) : Long.parseLong(f[1]);
                case "bg", "border" -> { out.write(kind.equals("bg") ? 0 : 1); rect(f, 1); out.writeInt(color(f[5])); }
                case "gradient" -> { out.write(2); rect(f, 1); out.writeInt(color(f[5])); out.writeInt(color(f[6])); out.write(0); }
                case "image" -> { out.write(3); out.writeShort(num(f[1])); out.writeShort(num(f[2])); out.writeUTF(f[3]); }
                case "imagesized" -> { out.write(4); rect(f, 1); out.writeUTF(f[5]); }
                case "embed", "embedsized" -> {
                    out.write(kind.equals("embed") ? 15 : 16);
                    out.writeShort(num(f[1]));
                    out.writeShort(num(f[2]));
                    if (kind.equals("embedsized")) {
                        out.writeShort(num(f[3]));
                        out.writeShort(num(f[4]));
                    }
                    byte[] png = Images.png(f[fixed]);
                    out.writeInt(png.length);
                    out.write(png);
                }
                case "text", "line" -> {
                    out.write(kind.equals("text") ? 5 : 20);
                    rect(f, 1);
                    out.writeInt(color(f[5]));
                    out.write(f[6].equals("left") ? 0 : f[6].equals("right") ? 2 : 1);
                    out.writeUTF(rest);
                }
                case "link", "linkline" -> { out.write(kind.equals("link") ? 6 : 7); rect(f, 1); out.writeInt(color(f[5])); out.writeUTF(rest); out.writeUTF(f[6]); }
                case "scroll" -> { out.write(8); rect(f, 1); out.write(1); out.write(1); }
                case "box" -> { out.write(19); rect(f, 1); out.writeUTF(f[5]); }
                case "endscroll", "endbox" -> { out.write(kind.equals("endscroll") ? 8 : 19); out.writeShort(-32768); }
                case "button" -> { out.write(9); rect(f, 1); out.writeInt(color(f[5])); out.write(f[6].equals("default") ? 0 : 1); out.writeUTF(rest); out.writeUTF(f[7]); }
                case "checkbox", "radio" -> { out.write(kind.equals("checkbox") ? 10 : 11); rect(f, 1); out.writeInt(color(f[5])); out.writeUTF(rest); out.writeUTF(f[6]); }
                case "select" -> {
                    out.write(12);
                    rect(f, 1);
                    out.writeInt(color(f[5]));
                    String[] options = rest.split("\\|");
                    out.writeShort(options.length);
                    for (String o : options) {
                        out.writeUTF(o);
                    }
                    out.writeUTF(f[6]);
                }
                case "input", "masked" -> {
                    out.write(kind.equals("input") ? 13 : 17);
                    rect(f, 1);
                    out.writeInt(color(f[5]));
                    out.writeShort(num(f[6]));
                    out.writeUTF(rest);
                    out.writeUTF(f[7]);
                    out.writeUTF(f[8].equals("-") ? "" : f[8]);
                }
                case "record", "command" -> record(kind.equals("command") ? "CMD|" + f[1] : f[1], rest);
                case "delete" -> { out.write(14); out.writeUTF(f[1]); out.writeShort(0); }
                case "popup" -> {
                    String[] items = rest.split("\\|");
                    out.write(18);
                    out.writeInt(num(f[1]));
                    out.writeInt(items.length);
                    for (String item : items) {
                        out.writeUTF(item.substring(0, item.indexOf('>')));
                        out.writeUTF(item.substring(item.indexOf('>') + 1));
                    }
                }
                default -> generate(kind, f);
            }
        }

        void record(String name, String value) throws IOException {
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(value);
            out.write(14);
            out.writeUTF(name);
            out.writeShort(utf.size());
            out.write(utf.toByteArray());
        }

        /** @crosswords, @params, @uploads: one row each, rows of rowh from y; Y is then the y below them. */
        void generate(String kind, String[] f) throws IOException {
            List<String> rows = new ArrayList<>();
            if (kind.equals("@crosswords")) {
                for (String name : Crossword.names()) {
                    Crossword cw = Crossword.load(name);
                    rows.add("link %s browse&p=cw&id=" + name + " " + cw.title + " (" + cw.width + "x" + cw.height + ")");
                }
            } else if (kind.equals("@params")) {
                for (Map.Entry<String, String> e : new TreeMap<>(vars).entrySet()) {
                    if (!BOOKKEEPING.contains(e.getKey()) && Character.isLowerCase(e.getKey().charAt(0))
                            && !List.of("uid", "title", "width", "height", "level", "theme", "across", "down", "id").contains(e.getKey())) {
                        rows.add("line %s left " + e.getKey() + " = " + e.getValue());
                    }
                }
            } else {
                for (Map.Entry<String, Upload> e : uploads.entrySet()) {
                    StringBuilder state = new StringBuilder();
                    for (int i = 16; i < 20; i++) {
                        state.append(String.format("%02x", e.getValue().header()[i] & 255));
                    }
                    rows.add("line %s left " + e.getKey() + (e.getValue().hasData() ? " state " + state + " \"" + e.getValue().caption() + "\"" : " (no data)"));
                }
                if (rows.isEmpty()) {
                    rows.add("line %s left No uploads yet");
                }
            }
            int y = num(f[2]), h = num(f[4]);
            for (String row : rows) {
                String rect = num(f[1]) + " " + y + " " + num(f[3]) + " " + h + " " + f[5];
                String[] parts = row.split("%s", 2);
                String line = parts[0] + rect + parts[1];
                element(line, false);
                y += h;
            }
            nextY = y;
        }
    }
}
