/*
 * Stand-in for the Office 365 services that Office365DaoImpl calls, for the tests only; it is not
 * the real service. It runs on 127.0.0.1:
 * - an HTTP proxy that takes CONNECT for any host and tunnels it to the HTTPS server below;
 * - an HTTPS server, with the certificate of stubs/office365.p12 (login.windows.net and
 *   tenant-my.sharepoint.example), that answers
 *   - the OAuth token endpoint (a plain sign-in stand-in: refresh tokens that a test registered
 *     give new access and refresh tokens, expired or unknown ones give 400), and
 *   - the SharePoint REST calls that the DAO makes, kept in memory per personal site: folders,
 *     lists, site groups with their users, role definitions and role assignments, and the
 *     current user. A bearer token that the sign-in part never issued gets 401.
 */
package com.pg.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Office365StandIn implements Closeable {

  public static final int FULL_CONTROL = 1073741829;

  private static final int READ = 1073741826;

  private static final Pattern PERSONAL_SITE = Pattern.compile("/personal/([^/]+)(/.*)");

  private static final Pattern FILE = Pattern.compile("/_api/files\\('(.*)'\\)", Pattern.CASE_INSENSITIVE);

  private static final Pattern LIST = Pattern.compile("/_api/web/lists/GetByTitle\\('([^']*)'\\)(.*)",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern ROLE_ASSIGNMENT = Pattern.compile(
      "/roleassignments/addroleassignment\\(principalid=(\\d+),roledefid=(\\d+)\\)", Pattern.CASE_INSENSITIVE);

  private static final Pattern GROUP_USERS = Pattern.compile("/_api/web/sitegroups\\((\\d+)\\)/users",
      Pattern.CASE_INSENSITIVE);

  /** What one personal site holds. */
  public static class Site {
    /** Folders by their path: "PB/docs" from the files API, "Library/path" from web/folders. */
    public final Set<String> folders = new LinkedHashSet<String>();
    /** List titles. */
    public final Set<String> lists = new LinkedHashSet<String>();
    /** Site group titles; a group's id is its index plus one. */
    public final List<String> groups = new ArrayList<String>();
    /** Login names of the users of each group, by group id. */
    public final Map<Integer, List<String>> groupUsers = new HashMap<Integer, List<String>>();
    /** Lists that no longer inherit their permissions. */
    public final Set<String> uniquePermissions = new HashSet<String>();
    /** Role assignments as "list:principal id:role definition id". */
    public final List<String> roleAssignments = new ArrayList<String>();
  }

  private static class Reply {
    final int status;
    final String json;

    Reply(int status, String json) {
      this.status = status;
      this.json = json;
    }
  }

  private static final Reply NOT_FOUND = new Reply(404, null);

  private static final Reply CONFLICT = new Reply(409, null);

  private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "office365-stand-in");
    thread.setDaemon(true);
    return thread;
  });

  private final HttpsServer server;

  private final ServerSocket proxy;

  /** Login name of the account that each refresh or access token was issued for. */
  private final Map<String, String> refreshTokens = new HashMap<String, String>();

  private final Map<String, String> accessTokens = new HashMap<String, String>();

  private final Set<String> expiredRefreshTokens = new HashSet<String>();

  private final Map<String, String> titles = new HashMap<String, String>();

  private final Map<String, Site> sites = new HashMap<String, Site>();

  /** Role definition names by id; a test may remove one. */
  public final Map<Integer, String> roleDefinitions = new LinkedHashMap<Integer, String>();

  /** Starts both servers; keyStore is a PKCS12 file holding the server's key. */
  public Office365StandIn(String keyStore, String password) throws Exception {
    roleDefinitions.put(READ, "Read");
    roleDefinitions.put(FULL_CONTROL, "Full Control");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      store.load(in, password.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.setExecutor(threads);
    server.start();
    proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    threads.execute(this::acceptTunnels);
  }

  public int getProxyPort() {
    return proxy.getLocalPort();
  }

  /**
   * Registers an account under its login name and display title, with a refresh token for it,
   * and returns an access token issued for it.
   */
  public synchronized String signIn(String loginName, String title, String refreshToken) {
    titles.put(loginName, title);
    refreshTokens.put(refreshToken, loginName);
    return issueAccessToken(loginName);
  }

  /** The token endpoint refuses this refresh token from now on. */
  public synchronized void expire(String refreshToken) {
    expiredRefreshTokens.add(refreshToken);
  }

  /** The personal site of that name ("bob_example_com" for /personal/bob_example_com). */
  public synchronized Site site(String name) {
    Site site = sites.get(name);
    if (site == null) {
      site = new Site();
      sites.put(name, site);
    }
    return site;
  }

  @Override
  public void close() throws IOException {
    server.stop(0);
    proxy.close();
    threads.shutdownNow();
  }

  private String issueAccessToken(String loginName) {
    String accessToken = "access-" + UUID.randomUUID();
    accessTokens.put(accessToken, loginName);
    return accessToken;
  }

  private void acceptTunnels() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        threads.execute(() -> tunnel(client));
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Answers one proxy connection: CONNECT is tunnelled to the HTTPS server, anything else refused. */
  private void tunnel(Socket client) {
    try (Socket from = client) {
      String head = readHead(from.getInputStream());
      OutputStream toClient = from.getOutputStream();
      if (!head.startsWith("CONNECT ")) {
        toClient.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      try (Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
        toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        toClient.flush();
        threads.execute(() -> pipe(from, to));
        pipe(to, from);
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int ends = 0;
    while (ends < 4) {
      int b = in.read();
      if (b < 0) {
        break;
      }
      head.write(b);
      ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
    }
    return head.toString("US-ASCII");
  }

  private static void pipe(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // one side closed the tunnel
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String host = exchange.getRequestHeaders().getFirst("Host");
      Reply reply;
      if (host != null && host.startsWith("login.windows.net")) {
        reply = token(body);
      } else {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        // Every method other than POST is handled as a GET here, so a DELETE, PUT or MERGE request
        // reads the resource instead of changing it, unlike SharePoint.
        reply = sharePoint("POST".equals(exchange.getRequestMethod()), exchange.getRequestURI().getPath(),
            bearer, body);
      }
      if (reply.json == null) {
        exchange.sendResponseHeaders(reply.status, -1);
      } else {
        byte[] bytes = reply.json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;odata=verbose");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
      }
    } finally {
      exchange.close();
    }
  }

  private synchronized Reply token(String form) throws IOException {
    Map<String, String> parameters = new HashMap<String, String>();
    for (String pair : form.split("&")) {
      String[] nameAndValue = pair.split("=", 2);
      parameters.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
          nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
    }
    String refreshToken = parameters.get("refresh_token");
    String loginName = refreshTokens.get(refreshToken);
    // Only grant_type and refresh_token are checked, and client_id, client_secret and resource are
    // ignored, whereas the real token endpoint rejects a request without a valid client.
    if (!"refresh_token".equals(parameters.get("grant_type")) || loginName == null
        || expiredRefreshTokens.contains(refreshToken)) {
      return new Reply(400, new JSONObject().put("error", "invalid_grant").toString());
    }
    String newRefreshToken = "refresh-" + UUID.randomUUID();
    refreshTokens.put(newRefreshToken, loginName);
    // Access tokens issued here never expire, unlike Azure AD access tokens, which last only a
    // limited time.
    return new Reply(200, new JSONObject().put("token_type", "Bearer").put("access_token", issueAccessToken(loginName))
        .put("refresh_token", newRefreshToken).toString());
  }

  private synchronized Reply sharePoint(boolean post, String path, String bearer, String body) {
    String loginName = accessTokens.get(bearer);
    if (loginName == null) {
      return new Reply(401, new JSONObject().put("error", "invalid_token").toString());
    }
    // The current user and the role definitions are answered only at the root path; under
    // /personal/name they fall through to 404, whereas SharePoint answers these calls on any site,
    // personal sites included.
    if (path.equalsIgnoreCase("/_api/web/currentuser")) {
      return ok(user(loginName));
    }
    if (path.equalsIgnoreCase("/_api/web/roledefinitions")) {
      JSONArray roles = new JSONArray();
      for (Map.Entry<Integer, String> role : roleDefinitions.entrySet()) {
        roles.put(role(role.getKey(), role.getValue()));
      }
      return ok(results(roles));
    }
    Matcher personal = PERSONAL_SITE.matcher(path);
    if (!personal.matches()) {
      return NOT_FOUND;
    }
    Site site = site(personal.group(1));
    String api = personal.group(2);
    JSONObject request = post && !body.isEmpty() ? new JSONObject(body) : new JSONObject();
    Matcher matcher;
    if (post && api.equalsIgnoreCase("/_api/files")) {
      return create(site.folders, request.getString("Name"));
    }
    if (!post && (matcher = FILE.matcher(api)).matches()) {
      return site.folders.contains(matcher.group(1)) ? ok(new JSONObject().put("Name", matcher.group(1))) : NOT_FOUND;
    }
    if (post && api.equalsIgnoreCase("/_api/web/lists")) {
      return create(site.lists, request.getString("Title"));
    }
    if ((matcher = LIST.matcher(api)).matches()) {
      return list(site, matcher.group(1), matcher.group(2), post);
    }
    if (post && api.equalsIgnoreCase("/_api/web/folders")) {
      String folder = request.getString("ServerRelativeUrl");
      return site.lists.contains(folder.split("/", 2)[0]) ? create(site.folders, folder) : NOT_FOUND;
    }
    if (api.equalsIgnoreCase("/_api/web/sitegroups") || api.equalsIgnoreCase("/_api/web/sitegroups/")) {
      return post ? createGroup(site, request.getString("Title")) : ok(results(groups(site)));
    }
    if ((matcher = GROUP_USERS.matcher(api)).matches()) {
      List<String> users = site.groupUsers.get(Integer.valueOf(matcher.group(1)));
      if (users == null) {
        return NOT_FOUND;
      }
      if (post) {
        // A user already in the group is appended again here, so the list can hold duplicates;
        // SharePoint keeps each user in a group only once.
        users.add(request.getString("LoginName"));
        return new Reply(201, d(user(request.getString("LoginName"))));
      }
      JSONArray results = new JSONArray();
      for (String user : users) {
        results.put(user(user));
      }
      return ok(results(results));
    }
    return NOT_FOUND;
  }

  private Reply list(Site site, String title, String action, boolean post) {
    if (!site.lists.contains(title)) {
      return NOT_FOUND;
    }
    if (!post && action.isEmpty()) {
      return ok(new JSONObject().put("Title", title));
    }
    // Both arguments of breakroleinheritance are ignored, so no role assignments are copied and
    // none are cleared, whereas SharePoint copies the parent's assignments when the first argument
    // is true.
    if (post && action.matches("(?i)/breakroleinheritance\\((true|false)\\)")) {
      site.uniquePermissions.add(title);
      return ok(new JSONObject());
    }
    Matcher assignment = ROLE_ASSIGNMENT.matcher(action);
    // The principal id is not checked against the site's groups or users, whereas SharePoint
    // refuses an assignment to a principal it cannot find.
    if (post && assignment.matches() && roleDefinitions.containsKey(Integer.valueOf(assignment.group(2)))) {
      site.roleAssignments.add(title + ":" + assignment.group(1) + ":" + assignment.group(2));
      return ok(new JSONObject());
    }
    return NOT_FOUND;
  }

  private Reply createGroup(Site site, String title) {
    if (site.groups.contains(title)) {
      return CONFLICT;
    }
    site.groups.add(title);
    site.groupUsers.put(site.groups.size(), new ArrayList<String>());
    return new Reply(201, d(group(site.groups.size(), title)));
  }

  private static Reply create(Set<String> names, String name) {
    return names.add(name) ? new Reply(201, d(new JSONObject().put("Name", name))) : CONFLICT;
  }

  private static JSONArray groups(Site site) {
    JSONArray groups = new JSONArray();
    for (int id = 1; id <= site.groups.size(); id++) {
      groups.put(group(id, site.groups.get(id - 1)));
    }
    return groups;
  }

  private static JSONObject group(int id, String title) {
    return new JSONObject().put("Id", id).put("Title", title).put("LoginName", title);
  }

  private JSONObject user(String loginName) {
    String title = titles.get(loginName);
    return new JSONObject().put("LoginName", loginName).put("Title", title == null ? loginName : title);
  }

  private static JSONObject role(int id, String name) {
    return new JSONObject().put("Id", id).put("Name", name);
  }

  private static JSONObject results(JSONArray results) {
    return new JSONObject().put("results", results);
  }

  private static String d(JSONObject content) {
    return new JSONObject().put("d", content).toString();
  }

  private static Reply ok(JSONObject content) {
    return new Reply(200, d(content));
  }

}
