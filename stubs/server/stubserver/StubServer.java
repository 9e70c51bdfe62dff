package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for every server the app calls: the school sites (by Host), the tenant lookup
 * api.school-portal.example, the log API api.schoolapp.example, the update feed updates.schoolapp.example
 * and the speed-test file on updates.sample-vendor.example. HTTPS on 443, HTTP on 80. State lives in memory,
 * seeded from the file named by -Dstub.data; the certificate comes from -Dstub.keystore / -Dstub.storepass.
 */
public class StubServer implements HttpHandler {
    public static class Member { public String Id, Name, Email, Phone, Password; }
    public static class Picture { public String Id; public byte[] Data; }
    public static class Album {
        public String Id, Sube, DisplayName;
        public boolean EditRight, HasPhotoLimit;
        public int PhotoLimit;
        public List<Picture> Pictures = new ArrayList<>();
    }
    public static class Notification { public String Id, Text, SubText, SenderId, Created; public boolean Read, Delivered; }
    public static class School {
        public String Domain, TenantId, Name;
        public List<Member> Members = new ArrayList<>();
        public List<Album> Albums = new ArrayList<>();
        public List<Notification> Notifications = new ArrayList<>();
    }
    public static class Update { public String AppId; public double version, minversion; }
    public static class Video { public String Id, Sube, FileName, Thumbnail; public boolean Uploaded; }
    public static class Upload { public String Path, Field, FileName; public byte[] Data; }
    public static class Session { public School Tenant; public Member Member; }
    static class Seed { List<School> Schools; Update Update; }

    // A server started from another class loader (another Robolectric sandbox) is found here and stopped.
    private static final String KEY = "stubserver.running";
    private static StubServer instance;
    private static final Gson gson = new Gson();

    public List<School> Schools;
    public Update Update;
    public final Map<String, Session> Sessions = new HashMap<>();
    public final List<Map<String, String>> Registrations = new ArrayList<>();
    public final List<Map<String, Object>> Logs = new ArrayList<>();
    public final List<String> LostPasswordRequests = new ArrayList<>();
    public final List<Video> Videos = new ArrayList<>();
    public final List<Upload> Uploads = new ArrayList<>();
    private int seq;
    private HttpServer http, https;
    private final Runnable stopper = this::stop;

    public static synchronized StubServer start() {
        if (instance != null && System.getProperties().get(KEY) == instance.stopper) return instance;
        Object other = System.getProperties().get(KEY);
        if (other instanceof Runnable) ((Runnable) other).run();
        try {
            StubServer s = new StubServer();
            s.open();
            return instance = s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void open() throws Exception {
        reset();
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer hs = HttpsServer.create(new InetSocketAddress(443), 0);
        hs.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https = hs;
        http = HttpServer.create(new InetSocketAddress(80), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", this);
            s.start();
        }
        System.getProperties().put(KEY, stopper);
    }

    public void stop() {
        System.getProperties().remove(KEY, stopper);
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
    }

    /** Reloads the data file and forgets sessions, registrations, logs, videos and uploads. */
    public synchronized void reset() {
        try (Reader r = new InputStreamReader(new FileInputStream(System.getProperty("stub.data", "stubs/server/stub-data.json")), UTF_8)) {
            Seed d = gson.fromJson(r, Seed.class);
            Schools = d.Schools;
            Update = d.Update;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        seq = 1000;
        Sessions.clear();
        Registrations.clear();
        Logs.clear();
        LostPasswordRequests.clear();
        Videos.clear();
        Uploads.clear();
    }

    public School school(String domain) {
        for (School s : Schools) if (s.Domain.equalsIgnoreCase(domain)) return s;
        return null;
    }

    public Album album(String id) {
        for (School s : Schools) for (Album a : s.Albums) if (a.Id.equals(id)) return a;
        return null;
    }

    public Member member(School s, String emailOrPhone) {
        for (Member m : s.Members)
            if (emailOrPhone != null && (emailOrPhone.equalsIgnoreCase(m.Email) || emailOrPhone.equals(m.Phone))) return m;
        return null;
    }

    public synchronized Notification addNotification(String domain, String senderId, String text, String subText) {
        Notification n = new Notification();
        n.Id = next();
        n.SenderId = senderId;
        n.Text = text;
        n.SubText = subText;
        n.Created = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString();
        school(domain).Notifications.add(n);
        return n;
    }

    public int unreadCount(School s) {
        int c = 0;
        for (Notification n : s.Notifications) if (!n.Read) c++;
        return c;
    }

    public synchronized void setUpdateVersions(double version, double minVersion) {
        Update.version = version;
        Update.minversion = minVersion;
    }

    /** Signs the member in as /logon would; returns the value of the .oail cookie. */
    public synchronized String addSession(String domain, String emailOrPhone) {
        Session se = new Session();
        se.Tenant = school(domain);
        se.Member = member(se.Tenant, emailOrPhone);
        String token = UUID.randomUUID().toString().replace("-", "");
        Sessions.put(token, se);
        return token;
    }

    private String next() {
        return String.valueOf(++seq);
    }

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = x.getRequestURI().getPath();
        Map<String, String> f = form(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        List<Upload> files = new ArrayList<>();
        if (type.startsWith("multipart/")) files = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), f, path);
        else if (type.startsWith("application/x-www-form-urlencoded")) f.putAll(form(new String(body, UTF_8)));

        if (host.equals("api.school-portal.example") && path.startsWith("/mobileLogon")) {
            List<Object> r = new ArrayList<>();
            String alias = f.get("alias");
            for (School s : Schools) {
                Member m = member(s, alias);
                if (m != null) r.add(m("Alias", alias, "TenantId", s.TenantId, "MemberId", m.Id, "TenantDomain", s.Domain, "TenantName", s.Name));
            }
            json(x, 200, r);
        } else if (host.equals("api.schoolapp.example") && x.getRequestMethod().equals("POST")) {
            Logs.add(gson.fromJson(new String(body, UTF_8), Map.class));
            json(x, 200, true);
        } else if (host.equals("updates.schoolapp.example") && path.equals("/okulaile_update.json")) {
            Map<String, Object> app = m(Update.AppId, m("version", Update.version, "minversion", Update.minversion));
            send(x, 200, "application/json", gson.toJson(m("android", app)).getBytes(UTF_8));
        } else if (host.equals("updates.sample-vendor.example") && path.equals("/speedtest_5mb.zip")) {
            send(x, 200, "application/zip", new byte[5 * 1024 * 1024]);
        } else if (school(host) != null) {
            school(x, school(host), path.toLowerCase().replaceAll("(.)/$", "$1"), f, files);
        } else {
            send(x, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private void school(HttpExchange x, School s, String p, Map<String, String> f, List<Upload> files) throws IOException {
        String method = x.getRequestMethod();
        String[] seg = p.split("/");
        Session se = session(x, s);
        boolean json = String.valueOf(x.getRequestHeaders().getFirst("Accept")).contains("json") || f.containsKey("responseType");

        if (p.equals("/logon") && method.equals("POST")) {
            Member m = member(s, f.get("email"));
            boolean ok = m != null && m.Password.equals(f.get("password"));
            if (ok) x.getResponseHeaders().add("Set-Cookie", ".oail=" + addSession(s.Domain, f.get("email")) + "; path=/");
            json(x, 200, ok);
        } else if (p.equals("/logon/lostpassword/new") && method.equals("POST")) {
            boolean ok = member(s, f.get("email")) != null;
            if (ok) LostPasswordRequests.add(f.get("email"));
            json(x, 200, ok);
        } else if (p.startsWith("/yalbumpicture/") && p.endsWith(".jpg")) {
            Picture pic = null;
            for (Album a : s.Albums) for (Picture q : a.Pictures) if (q.Id.equals(seg[2])) pic = q;
            int w = p.endsWith("/t.jpg") ? 160 : p.endsWith("/g.jpg") ? 640 : 1024;
            if (pic == null) send(x, 404, "text/plain", new byte[0]);
            else send(x, 200, "image/jpeg", pic.Data != null ? pic.Data : image(pic.Id, w, w * 3 / 4, "jpg"));
        } else if (p.startsWith("/avatar/")) {
            send(x, 200, "image/png", image(seg[2], 96, 96, "png"));
        } else if (se == null && !p.startsWith("/logon")) {
            if (json || !method.equals("GET")) {
                json(x, 401, false);
            } else {
                x.getResponseHeaders().add("Location", "https://" + s.Domain + "/logon");
                send(x, 302, "text/plain", new byte[0]);
            }
        } else if (p.equals("/notificationcount")) {
            json(x, 200, m("glcount", unreadCount(s)));
        } else if (p.equals("/notificationsummary")) {
            Notification n = s.Notifications.isEmpty() ? null : s.Notifications.get(s.Notifications.size() - 1);
            Object last = n == null ? null : m("dt", n.Text, "dts", n.SubText, "cdf", ago(n.Created), "avatarUrlOriginal", "/avatar/" + n.SenderId);
            json(x, 200, m("notification", last, "unReadNotificationCount", unreadCount(s)));
        } else if (p.matches("/notificationdelivered/[^/]+/edit")) {
            for (Notification n : s.Notifications) if (n.Id.equals(seg[2])) n.Delivered = true;
            json(x, 200, true);
        } else if (p.equals("/registermobiledevice/new")) {
            Map<String, String> r = new LinkedHashMap<>(f);
            r.put("MemberId", se.Member.Id);
            r.put("Domain", s.Domain);
            Registrations.add(r);
            json(x, 200, true);
        } else if (p.startsWith("/registermobiledevice/") && method.equals("DELETE")) {
            Registrations.removeIf(r -> Objects.equals(r.get("token"), f.get("DeviceRegistrationId")));
            json(x, 200, true);
        } else if (p.equals("/yalbumpicturemobile/new")) {
            Album a = album(f.get("albumId"));
            if (a != null) {
                for (Upload u : files) if (u.Field.startsWith("mFile_")) addPicture(a, u.Data);
                for (Map.Entry<String, String> e : f.entrySet())
                    if (e.getKey().startsWith("mfile_")) addPicture(a, Base64.getMimeDecoder().decode(e.getValue()));
            }
            json(x, a == null ? 404 : 200, a != null);
        } else if (p.startsWith("/yalbumpicturemobile/") && method.equals("DELETE")) {
            List<String> ids = Arrays.asList(f.getOrDefault("imageIds", "").split(","));
            Album a = album(seg[2]);
            if (a != null) a.Pictures.removeIf(q -> ids.contains(q.Id));
            json(x, a == null ? 404 : 200, a != null);
        } else if (p.equals("/yalbumpicturenotification")) {
            Album a = album(f.get("albumId"));
            if (a != null) addNotification(s.Domain, se.Member.Id, se.Member.Name + ", " + a.DisplayName + " albümüne fotoğraf ekledi", null);
            json(x, a == null ? 404 : 200, a != null);
        } else if (p.matches("/sube/[^/]+/yvideo/new") && "true".equals(f.get("preCreate"))) {
            Video v = new Video();
            v.Id = next();
            v.Sube = seg[2];
            Videos.add(v);
            json(x, 200, m("videoId", v.Id, "editLink", "/sube/" + v.Sube + "/yvideo/" + v.Id + "/edit"));
        } else if (p.matches("/sube/[^/]+/yvideo/[^/]+") && method.equals("DELETE")) {
            json(x, 200, Videos.removeIf(v -> v.Id.equals(seg[4])));
        } else if (!files.isEmpty()) {
            for (Video v : Videos)
                if (v.Id.equals(f.get("preCreatedVideoId"))) {
                    v.Uploaded = true;
                    v.FileName = f.get("uploadedFileName");
                    v.Thumbnail = f.get("thumbnail");
                }
            json(x, 200, true);
        } else if (p.matches("/sube/[^/]+/yalbum/[^/]+") && json) {
            Album a = album(seg[4]);
            if (a == null) {
                json(x, 404, false);
                return;
            }
            List<Object> pics = new ArrayList<>();
            for (Picture q : a.Pictures)
                pics.add(m("Id", q.Id, "ImageTumbUrl", "/yalbumpicture/" + q.Id + "/t.jpg", "ImageOriginalUrl", "/yalbumpicture/" + q.Id + "/a.jpg"));
            json(x, 200, m("DisplayName", a.DisplayName, "EditRight", a.EditRight, "Id", a.Id, "HasPhotoLimit", a.HasPhotoLimit,
                    "PhotoLimit", a.PhotoLimit, "PictureCount", a.Pictures.size(),
                    "RemainingUploadPictureCount", Math.max(0, a.PhotoLimit - a.Pictures.size()), "Pictures", pics));
        } else if (p.startsWith("/dosya/") && Integer.parseInt(seg[2]) < Uploads.size()) {
            Upload u = Uploads.get(Integer.parseInt(seg[2]));
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + u.FileName);
            send(x, 200, "application/octet-stream", u.Data);
        } else if (method.equals("GET")) {
            if (p.equals("/notification")) for (Notification n : s.Notifications) n.Read = true;
            send(x, 200, "text/html; charset=utf-8", page(s, se, p, f).getBytes(UTF_8));
        } else {
            json(x, 404, false);
        }
    }

    private void addPicture(Album a, byte[] data) {
        Picture q = new Picture();
        q.Id = next();
        q.Data = data;
        a.Pictures.add(q);
    }

    /** The page the WebView shows: the member's name, unread count, albums with their pictures, video upload links. */
    private String page(School s, Session se, String p, Map<String, String> f) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + s.Name + "</title></head><body><h1>" + s.Name + "</h1>");
        if (se == null) {
            String email = f.getOrDefault("email", "");
            b.append(p.startsWith("/logon/lostpassword")
                    ? "<form method=\"post\"><input name=\"email\" value=\"" + email + "\"><button>Şifremi sıfırla</button></form>"
                    : "<form method=\"post\" action=\"/logon\"><input name=\"email\"><input name=\"password\" type=\"password\"><button>Giriş</button></form>");
            return b.append("</body></html>").toString();
        }
        b.append("<p>").append(se.Member.Name).append("</p><a href=\"/notification\">Bildirimler (").append(unreadCount(s)).append(")</a><ul>");
        if (p.equals("/notification")) for (Notification n : s.Notifications) b.append("<li>").append(n.Text).append("</li>");
        for (Album a : s.Albums) {
            String url = "/sube/" + a.Sube + "/yalbum/" + a.Id;
            b.append("<li><a href=\"").append(url).append("\">").append(a.DisplayName).append("</a>");
            if (p.startsWith(url)) for (Picture q : a.Pictures)
                b.append(" <a href=\"/yalbumpicture/").append(q.Id).append("/a.jpg\"><img src=\"/yalbumpicture/").append(q.Id).append("/t.jpg\"></a>");
            b.append(" <a href=\"/sube/").append(a.Sube).append("/yvideo?action=videoupload&subeId=").append(a.Sube).append("\">Video yükle</a></li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    private Session session(HttpExchange x, School s) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                Session se = kv.length == 2 && kv[0].equals(".oail") ? Sessions.get(kv[1]) : null;
                if (se != null && se.Tenant == s) return se;
            }
        return null;
    }

    private List<Upload> multipart(byte[] body, String boundary, Map<String, String> f, String path) {
        List<Upload> r = new ArrayList<>();
        Pattern name = Pattern.compile("; name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0) continue;
            String head = part.substring(0, i);
            byte[] data = part.substring(i + 4, Math.max(i + 4, part.length() - 2)).getBytes(ISO_8859_1);
            Matcher n = name.matcher(head), fn = fileName.matcher(head);
            if (!n.find()) continue;
            if (fn.find()) {
                Upload u = new Upload();
                u.Path = path;
                u.Field = n.group(1);
                u.FileName = fn.group(1);
                u.Data = data;
                r.add(u);
            } else {
                f.put(n.group(1), new String(data, UTF_8));
            }
        }
        Uploads.addAll(r);
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return r;
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static String ago(String created) {
        long min = Duration.between(LocalDateTime.parse(created), LocalDateTime.now()).toMinutes();
        return min < 60 ? min + " dakika önce" : min < 1440 ? min / 60 + " saat önce" : min / 1440 + " gün önce";
    }

    private static byte[] image(String id, int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() * 0x9E3779B1 & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void json(HttpExchange x, int code, Object data) throws IOException {
        send(x, code, "application/json; charset=utf-8", gson.toJson(m("Data", data)).getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stub server: https on 443, http on 80");
    }
}
