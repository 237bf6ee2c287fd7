/*
 * Refreshes OAuth2 tokens against a remote token endpoint and calls SharePoint-style REST URLs on
 * a personal site to check for and create lists, folders and site groups, add a service account to
 * a group and grant that group a role on a list. It also uses MongoTemplate to read proxy settings
 * and a folder name and to store a login name. The HttpURLConnection helpers each open a fresh
 * connection, through the Proxy from getProxy() when one is configured, while the two role calls
 * use an Apache HttpClient from HttpClientUtil. The main chain runs checkUserIsAssignedForGroupId,
 * then getGroupIdForName (with createLibraryGroup when the group is missing), the member listing,
 * assignUserForGroupId and finally allowPermissionForDocumentLibrary. Most failures are logged and
 * come back as false or null rather than as exceptions. The two collaborators are set through
 * setters and must be present before any method reaches Mongo or utilDao.
 */
package com.pg.dao.impl;

import com.zallavia.pcbd.domain.OdbFolderName;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Stateless apart from the two injected collaborators, so one instance can serve many calls;
 * nothing here synchronizes, and getProxy() changes JVM-wide authenticator state on each call that
 * finds complete proxy settings.
 */
public class Office365DaoImpl implements Office365Dao {

    /**
     * Opens a GetByTitle('...') path segment: callers append the list title and close it with
     * "')", giving for example "/_api/web/lists/GetByTitle('Docs')" for a list named Docs.
     */
    public static final String API_WEB_LISTS_GET_BY_TITLE = "/_api/web/lists/GetByTitle('";

	/**
	 * Key of the array that verbose OData responses put inside the "d" object when they return a
	 * collection, as read by the group, member and role-definition parsers.
	 */
	public static final String RESULTS = "results";

	public static final String EXCEPTION = "Exception  ";

	public static final String CONTENT_TYPE = "Content-Type";

	public static final String ACCEPT = "Accept";

	/**
	 * The trailing space matters: BEARER + token gives a header value such as "Bearer abc" for a
	 * token abc.
	 */
	public static final String BEARER = "Bearer ";

	public static final String AUTHORIZATION = "Authorization";


    private static Logger logger = LoggerFactory.getLogger(Office365DaoImpl.class);

    /**
     * Every refresh in getAccessToken posts to this fixed endpoint, whichever tenant or cloud id
     * the token belongs to.
     */
    private static final String TOKEN_URL = "https://login.windows.net/common/oauth2/token";

    private static final String UTF_8 = "UTF-8";

    /**
     * Serves three roles: the value of grant_type, the form field name for the refresh token, and
     * the key read back from the JSON response.
     */
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Asking for verbose OData makes the server wrap its payload in a top-level "d" object, which
     * is why the response parsers below read "d" before any other field.
     */
    private static final String APPLICATION_JSON_ODATA_VERBOSE = "application/json;odata=verbose";

    /**
     * Hands out a MongoTemplate per cloud id; getProxy(int), getOdbFolderName and the login-name
     * update all go through it, so it must be set before any of them runs.
     */
    BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

    /**
     * Used by checkUserIsAssignedForGroupId to load a token record and by getTokenElement to look
     * up the user name; both calls pass cloud id 1.
     */
    UtilDao utilDao;

    public UtilDao getUtilDao() {
        return utilDao;
    }

    public void setUtilDao(UtilDao utilDao) {
        this.utilDao = utilDao;
    }

    public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
        return blukryptMongoFactoryUtils;
    }

    public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
        this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
    }

    /**
     * Runs a refresh_token grant and returns the same element object with new access and refresh
     * tokens, or null when the endpoint answers 400 or anything throws. The refresh token, client
     * id and client secret must be non-null, because URLEncoder.encode throws on null; that
     * exception is caught, so a missing value also yields null.
     */
    @Override
    public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement elementParam) {
        String data = "";
        String accessToken = "";
        String refreshToken = "";
        // The caller's object is updated in place, so on success the argument and the returned
        // value are the same instance.
        PciAuthorizationTokenElement element = elementParam;
        URL url = null;
        URLConnection conn = null;

        // Called outside the try block, so an exception while reading proxy settings, such as a
        // non-numeric port, reaches the caller instead of producing null.
        Proxy proxy = getProxy();
        logger.debug("  proxy getAccessToken............HttpURLConnection.............................");

        try {

            // Each name and value is URL-encoded on its own so that "&" or "=" inside a token
            // cannot split a field; the finished body reads
            // grant_type=refresh_token&refresh_token=...&client_id=...&client_secret=....
            data = URLEncoder.encode("grant_type", UTF_8) + "=" + URLEncoder.encode(REFRESH_TOKEN, UTF_8);

            data += "&" + URLEncoder.encode(REFRESH_TOKEN, UTF_8) + "=" + URLEncoder
                    .encode(element.getRefreshToken(), UTF_8);

            data += "&" + URLEncoder.encode("client_id", UTF_8) + "="
                    + URLEncoder.encode(element.getClientId(), UTF_8);

            data += "&" + URLEncoder.encode("client_secret", UTF_8) + "=" + URLEncoder.encode(element.getClientSecret(), UTF_8);

            url = new URL(TOKEN_URL);
            if (proxy == null) {
                conn = url.openConnection();
            } else {
                conn = url.openConnection(proxy);
            }
            // With doOutput set, writing to the output stream makes HttpURLConnection send a POST
            // even though no method is set explicitly.
            conn.setDoOutput(true);
            // The timeout is in milliseconds: 1800000 ms is 30 minutes for establishing the
            // connection. No read timeout is set, so reading the response can block without limit.
            conn.setConnectTimeout(1800000);

            // The writer uses the platform default charset; this causes no trouble because the
            // URL-encoded body contains only ASCII characters.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            HttpURLConnection connection = (HttpURLConnection) conn;
            // Reading the response code sends the request. A 400 is read as an expired or rejected
            // refresh token and ends the call with null before any body is read.
            if (connection.getResponseCode() == 400) {
                logger.error("TOKEN has expired for user ...... " + element.getAccountId());
                return null;
            }

            // For other error statuses getInputStream throws an IOException, so those cases end in
            // the catch block and also return null.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder("");
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            wr.close();
            rd.close();
            // Lines were appended without separators; JSON parsing does not depend on line breaks,
            // so the joined text still parses.
            JSONObject jsonObject = new JSONObject(response.toString());
            logger.debug("Json object>>>>>>>>>>>>>>>>> received");

            // optString returns an empty string for a missing key, so a response without a
            // refresh_token field overwrites the element's refresh token with "" rather than
            // keeping the old one.
            accessToken = jsonObject.optString("access_token");
            refreshToken = jsonObject.optString(REFRESH_TOKEN);
            element.setAccessToken(accessToken);
            element.setRefreshToken(refreshToken);

        } catch (Exception e) {
            logger.trace("" + e);
            logger.error(" ERROR trying to get access token ...HttpURLConnection " + e.getMessage());
            // Any failure in building, sending or parsing collapses to a null result, which
            // callers must check before reading tokens.
            element = null;
        }
        return element;
    }

    /**
     * Returns true when the folder already answers the GET with 200, or when the create POST
     * succeeds. The URL that is checked and the create URL built from office365baseUrl and emailId
     * are independent, so the caller must make them point at the same place.
     */
    @Override
    public boolean createZallaViaFolderIfNotExists(String office365baseUrl, String token, String url, String emailId,
            String userName, String suffixFolderPath, String pbFolderName) {
        logger.debug("URL ........... " + url);
        boolean success = true;
        // A network error counts as "not found" here, so a failed check leads to a create attempt
        // rather than to an early false.
        boolean isFolderExists = isFolderExists(url, token);
        logger.debug(isFolderExists + "URL ........... " + url);
        if (!isFolderExists) {
            String createFolderUrl = PCHelperConstant.getCreateFolderUrl(office365baseUrl, emailId);
            logger.debug(isFolderExists + "URL ..createFolderUrl........ " + createFolderUrl);
            success = createFolder(createFolderUrl, token, userName, suffixFolderPath , pbFolderName);
        } else {
            logger.debug(" Folder already exists  ........... " + url);
        }
        return success;
    }

    /**
     * Treats only status 200 as existing; 404, 401, any other code and any exception all give
     * false.
     */
    public boolean isFolderExists(String url, String token) {
        try {
            URL obj = new URL(url);
            logger.debug("  proxy isFolderExists.........................................");

            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            // No body is written, so reading the response code alone sends the request; the
            // connection is not disconnected afterwards.
            con.setRequestMethod("GET");

            con.setRequestProperty(AUTHORIZATION, BEARER + token);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return false;
            }

        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception while checking folder exists:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * This method will check library present or not. if not present will create a library
     * and a folder under it, returns true if created successfully
     *
     * @param office365baseUrl
     * @param token
     * @param emailId
     * @param libraryName
     * @param folderPath
     * @return
     */
    @Override
    public boolean createLibraryIfNotExists(String office365baseUrl, String token, String emailId, String libraryName, String folderPath) {
        // Tries folder creation whether the library already existed or was just created. It
        // returns false without touching the folder when library creation fails, and otherwise
        // returns whatever createFolderInsideLibrary returns.
        logger.debug(" URL for  createLibraryIfNotExists ........... ");
        boolean isLibraryExists = isLibraryExists(office365baseUrl, token, libraryName, emailId);
        logger.debug(isLibraryExists + "  .....isLibraryExists URL ........... ");
        if (!isLibraryExists) {
            isLibraryExists = createLibrary(office365baseUrl, token, libraryName, emailId);
            if (isLibraryExists) {
                return createFolderInsideLibrary(office365baseUrl, token, libraryName, folderPath, emailId);
            }
            return  false;
        }
            // An existing library still gets a folder-create POST on every call; when that POST
            // gets an error status, the method returns false.
            return createFolderInsideLibrary(office365baseUrl, token, libraryName, folderPath, emailId);
    }

    /**
     * Looks the list up by title on the personal site and reports true only for status 200. For
     * libraryName "Docs" the path ends in "/_api/web/lists/GetByTitle('Docs')".
     */
    private boolean isLibraryExists(String baseurl, String token, String libraryName, String emailId) {

        boolean success = false;
        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + API_WEB_LISTS_GET_BY_TITLE + libraryName
                + "')";
        try {
            URL obj = new URL(url);
            logger.debug("  ......proxy insideisLibraryExists.........."+url);
            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            con.setRequestMethod("GET");
            con.setRequestProperty(AUTHORIZATION, BEARER + token);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            int responseCode = con.getResponseCode();
            logger.debug("....status code-isLibraryExists....." + responseCode);
            if (responseCode == 200) {
                success = true;
            }
        } catch (Exception e) {
            logger.trace(EXCEPTION + e);
            logger.error("Exception while checking-isLibraryExists:" + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Posts a list definition titled libraryName to the personal site's lists collection. It
     * returns true unless opening, writing or reading throws, and reading throws for any error
     * status.
     */
    private boolean createLibrary(String baseurl, String token, String libraryName, String emailId) {
        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/web/lists";

        // Outside the try, so a proxy lookup failure propagates out of this method instead of
        // becoming false.
        Proxy proxy = getProxy();
        boolean success = true;
        URL obj = null;
        HttpURLConnection con = null;
        try {
            logger.debug("  proxy createLibrary.....HttpURLConnection....................................");

            obj = new URL(url);
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // doOutput and the method must be set before connect(); changing them once connected
            // makes HttpURLConnection throw IllegalStateException.
            con.setRequestMethod("POST");

            String libraryBody = "{ '__metadata': { 'type': 'SP.List' }, 'AllowContentTypes': true, 'BaseTemplate': 101,'ContentTypesEnabled': true, 'Description': 'My Documents Library', 'Title': '" + libraryName + "' }";

            con.setRequestProperty(AUTHORIZATION, BEARER + token);

            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            // Opens the connection with the headers set above; the body is sent only through the
            // output stream that follows, and request headers can no longer be changed.
            con.connect();

            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, UTF_8);
            osw.write(libraryBody);
            osw.flush();
            osw.close();
            // Reading the response is how a failure is detected: getInputStream throws an
            // IOException for a status of 400 or more, and the catch turns that into false.
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8));
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            br.close();
        } catch (Exception e) {
            success = false;
            logger.trace(EXCEPTION + e);
            logger.error(EXCEPTION + e.getMessage());
        } finally {
            // Disconnecting in finally releases the socket on both the success and the failure
            // path; con is null only when URL parsing or opening failed.
            if (con != null) {
                con.disconnect();
            }
        }

        logger.debug("**********************createLibrary****************" + success);
        return success;
    }

    /**
     * Posts a folder whose server-relative URL is the library name and folder path joined by a
     * slash. Library "Docs" and path "a/b" give "Docs/a/b". Returns true unless an exception or an
     * error status occurs.
     */
    public boolean createFolderInsideLibrary(String baseurl, String token, String libraryName, String pbFolderPath, String emailId) {

        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/web/folders";

        Proxy proxy = getProxy();
        boolean success = true;
        URL obj = null;
        HttpURLConnection con = null;
        try {
            logger.debug("  proxy createFolder.....HttpURLConnection...................................." + url);

            obj = new URL(url);
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            // Built by plain concatenation, so libraryName and pbFolderPath go into the JSON as
            // they are, without escaping.
            final String folderNameVal = "{\"__metadata\": {\"type\": \"SP.Folder\"}, \"ServerRelativeUrl\"  : \"" + libraryName + "/" + pbFolderPath + "\"}";

            con.setRequestProperty(AUTHORIZATION, BEARER + token);

            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            con.connect();

            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, UTF_8);
            osw.write(folderNameVal);
            osw.flush();
            osw.close();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8));
            String line = null;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            br.close();
        } catch (Exception e) {
            success = false;
            logger.trace(EXCEPTION + e);
            logger.error(EXCEPTION + e.getMessage());

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return success;
    }

    /**
     * Posts a folder named pbFolderName + "/" + suffixFolderPath to the URL it is given. With
     * pbFolderName null or empty and suffix "alice", the folder name sent is "PB/alice". Returns
     * false on any exception, including an error status surfaced by getInputStream.
     */
    public boolean createFolder(String url, String token, String userName, String suffixFolderPath, String pbFolderName){
        Proxy proxy = getProxy();
        boolean success = true;
        URL obj = null;
        HttpURLConnection con = null;
        try {
            logger.debug("  proxy createFolder.....HttpURLConnection....................................");

            obj = new URL(url);
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            // StringUtils.isEmpty covers both null and "", and both fall back to the default
            // prefix.
            if(StringUtils.isEmpty(pbFolderName)){
                pbFolderName = "PB";
            }


            final String folderNameVal = "{\"__metadata\": {\"type\": \"MS.FileServices.Folder\"}, \"Name\" : \""+  pbFolderName  + "/" + suffixFolderPath +  "\"}";

            con.setRequestProperty(AUTHORIZATION, BEARER + token);

            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            con.connect();

            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, UTF_8);
            osw.write(folderNameVal);
            osw.flush();
            osw.close();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8));
            String line = null;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            br.close();
        } catch (Exception e) {
            success = false;
            logger.debug(EXCEPTION + e);
            logger.error(EXCEPTION + e.getMessage());

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return success;
    }

    /**
     * Prefers the first proxy record stored for cloud 1 and falls back to the PCHelperConstant
     * values only when no record exists, not when a record has empty fields. Returns null, meaning
     * a direct connection, unless user name, password and host are all non-empty and the port is
     * positive, so a proxy without credentials is never used.
     */
    private Proxy getProxy() {
        String userName , password , host ;
        int port ;
        com.zallavia.pcbd.domain.Proxy proxy = getProxy(1);
        if (proxy != null) {
            userName = proxy.getUserName();
            password = proxy.getPassword();
            host = proxy.getHost();
            // Integer.parseInt throws NumberFormatException for a null or non-numeric port;
            // nothing here catches it, so it reaches the caller.
            port = Integer.parseInt(proxy.getPort());
        } else {
            userName = PCHelperConstant.getProxyUserName();
            password = PCHelperConstant.getProxyPassword();
            host = PCHelperConstant.getProxyHost();
            port = PCHelperConstant.getProxyPort();
        }
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host) || port <= 0) {
            return null;
        }

        // Each of the four locals is assigned exactly once on either branch, which keeps them
        // effectively final so the anonymous class can capture them.
        Authenticator authenticator = new Authenticator() {

            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY || !host.equalsIgnoreCase(getRequestingHost())
                        || getRequestingPort() != port) {
                    return null;
                }
                return (new PasswordAuthentication(userName, password.toCharArray()));
            }
        };
        // Authenticator.setDefault is JVM-wide, and each call replaces the previous default. The
        // credentials are given only to this proxy's host and port when it asks for them.
        Authenticator.setDefault(authenticator);
        // InetSocketAddress tries to resolve the host name when it is built; an unresolved host
        // still produces a Proxy, and the failure shows up when connecting.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));

    }

    /**
     * Loads every stored proxy document for the cloud and returns the first one in whatever order
     * Mongo returns them; a null or empty list gives null.
     */
    public com.zallavia.pcbd.domain.Proxy getProxy(int cloudId) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<com.zallavia.pcbd.domain.Proxy> proxies = mongoTemplate.findAll(com.zallavia.pcbd.domain.Proxy.class);
        if(CollectionUtils.isEmpty(proxies)) {
            return null;
        }
        return proxies.get(0);
    }

    /**
     * Returns null when no document exists, "" when the first list entry is null, and otherwise
     * its folder name. When Spring caching is active, the value is kept per cloudId, so later
     * changes in Mongo are not seen through this method until that cache entry is evicted.
     */
    @Override
    @Cacheable("getOdbFolderName")
    public String getOdbFolderName(int cloudId) {
        String folderName;
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<OdbFolderName> odbFolderNames = mongoTemplate.findAll(OdbFolderName.class);
        if(CollectionUtils.isEmpty(odbFolderNames)) {
            return null;
        }
        OdbFolderName odbFolderName = odbFolderNames.get(0);
        folderName = "";
        if(odbFolderName != null) {
            folderName = odbFolderName.getFolderName();
        }
        return folderName;
    }

    /**
     * Refreshes a token from the given record, fetches the current user and stores its LoginName
     * both on the record and in Mongo. Every failure is caught and logged at debug level, and the
     * same record object is returned, changed only when the login name was read.
     */
    @Override
    public PciAuthorizationTokens updateServiceUserAcctLoginName(int cloudId, PciAuthorizationTokens pciAuthorizationTokens,
            String accessToken) {
        String loginName = null ;
        // The endpoint is fixed and depends neither on cloudId nor on the record's SharePoint URL.
        String url = "https://tenant-my.sharepoint.example/_api/web/currentuser" ;
        try {
            // When the refresh fails, element is null and reading its token throws; the catch then
            // returns the record unchanged.
            PciAuthorizationTokenElement element = getAccessToken(getTokenElement(pciAuthorizationTokens));
            String token = element.getAccessToken();
            URL obj = new URL(url);
            logger.debug("  ......proxy updateServiceUserAcctLoginName.........."+url);
            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            con.setRequestMethod("GET");
            con.setRequestProperty(AUTHORIZATION, BEARER + token);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);

            int responseCode = con.getResponseCode();
            logger.debug(con.getContent() + "....status code  for isLibraryExists....." + responseCode);
            InputStream in = con.getInputStream();
            String encoding = con.getContentEncoding();
            encoding = encoding == null ? UTF_8 : encoding;
            String body = IOUtils.toString(in, encoding);
            JSONObject jsonObject = new JSONObject(body);
            // The verbose response has the shape {"d":{"LoginName":"x",...}}; optString yields the
            // inner object as JSON text, which is parsed again on the next line.
            String payload = jsonObject.optString("d");
            if(payload !=null){
                jsonObject = new JSONObject(payload);
                // JSONObject.get throws when LoginName is missing, and the cast throws when it is
                // not a string; either way nothing is set or stored.
                loginName = (String) jsonObject.get("LoginName");
                logger.debug(" login name recieved............. "+loginName);
                pciAuthorizationTokens.setServiceUserAcctLoginName(loginName);
                // The Mongo update runs only after the in-memory record has been changed, so the
                // returned object carries the new name even if that update throws.
                updatePciAuthorizationTokensForServiceUserAcctLoginName(cloudId , pciAuthorizationTokens.getUserId() , loginName);
            }
        } catch (Exception e) {
            logger.debug(EXCEPTION + e);
            logger.debug("Exception while checking updateServiceUserAcctLoginName:" + e.getMessage());
        }
        return pciAuthorizationTokens;
    }

    /**
     * Matches on userId and changes only the serviceUserAcctLoginName field of the first matching
     * document; with no match nothing is written and no document is created.
     */
    private void updatePciAuthorizationTokensForServiceUserAcctLoginName(int cloudId, ObjectId userId, String loginName) {
        Criteria criteria = Criteria.where("userId").is(userId);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("serviceUserAcctLoginName", loginName);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        mongoTemplate.updateFirst(query, update, PciAuthorizationTokens.class);
    }

    /**
     * Returns true when a group member's Title equals serviceUserAcctName ignoring case, or when
     * the account can be added to the group and the group then gets its role on the list. The
     * group is looked up, and created and looked up again when missing, with the passed token.
     */
    @Override
    public boolean checkUserIsAssignedForGroupId(String baseurl, String token, String groupName, String emailId,
            String userName, String serviceUserAcctName, String serviceAcctUserLoginName, String pbFolderName) {
        boolean userExists = false;
        logger.debug(
                serviceUserAcctName + "####################################get access########################################### "
                        + userName);
        // A missing record leads to an empty element from getTokenElement; its null refresh token
        // makes the refresh fail, so the fallback to the passed token below applies.
        PciAuthorizationTokens pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(1, userName);
        PciAuthorizationTokenElement element = getTokenElement(pciAuthorizationTokens);
        // The refreshed token is used only to list group members below; group lookup, creation and
        // assignment use the token passed in. When the refresh fails (null), the listing uses the
        // token passed in as well.
        element = getAccessToken(element);
        String accesstoken = element != null ? element.getAccessToken() : token;
        Integer groupId = getGroupIdForName(baseurl, token, groupName, emailId);
        if (groupId == null) {
            boolean isGroupCreated = createLibraryGroup(baseurl, token, groupName, emailId);
            if (isGroupCreated) {
                // The second lookup runs only when the create call reported success; otherwise
                // groupId stays null.
                groupId = getGroupIdForName(baseurl, token, groupName, emailId);
            }
        }
        String url =
                PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/web/sitegroups(" + groupId + ")/users";
        try {
            URL obj = new URL(url);
            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            con.setRequestMethod("GET");
            con.setRequestProperty(AUTHORIZATION, BEARER + accesstoken);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);

            int responseCode = con.getResponseCode();
            logger.debug(con.getContent() + "....status code  for checkUserIsAssignedForGroupId....." + responseCode);
            InputStream in = con.getInputStream();
            String encoding = con.getContentEncoding();
            encoding = encoding == null ? UTF_8 : encoding;
            String body = IOUtils.toString(in, encoding);
            JSONObject jsonObject = new JSONObject(body);
            String payload = jsonObject.optString("d");
            if (payload != null) {
                jsonObject = new JSONObject(payload);
                JSONArray arr = jsonObject.getJSONArray(RESULTS);
                // Scans every member without stopping at the first match, so the result is the
                // same whichever position the matching member has.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    String userNameVal = (String) object.get("Title");
                    logger.debug(serviceUserAcctName + " ....users .... " + userNameVal);
                    if (serviceUserAcctName.equalsIgnoreCase(userNameVal)) {
                        userExists = true;
                    }
                }
            }
        } catch (Exception e) {
            logger.trace(EXCEPTION + e);
            logger.error("Exception checkUserIsAssignedForGroupId " + e.getMessage());
        }
        // A failed or empty listing leaves userExists false, so any error while reading members
        // leads to an assignment attempt rather than to an early false.
        if (!userExists) {
            boolean userAssigned =
                    assignUserForGroupId(baseurl, token, groupId, emailId, serviceAcctUserLoginName, pbFolderName);
            if (userAssigned) {
                userExists = true;
            }
        }
        return userExists;
    }

    /**
     * Copies a token record into a new element and adds the user name looked up by the record's
     * userId. A null record gives an element whose fields are all null; a record with a null cloud
     * storage type or null userId makes this throw NullPointerException.
     */
    private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
        PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
        if (pciAuthorizationTokens == null) {
            return tokenElement;
        }
        tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
        tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
        tokenElement.setClientId(pciAuthorizationTokens.getClientId());
        tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
        tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
        tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
        tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
        tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
        tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
        tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
        tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
        // The user is looked up in cloud 1 by the id's string form; when no user is found,
        // userName is left null.
        User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
        if(user !=null) {
            tokenElement.setUserName(user.getUserName());
        }
        return tokenElement;
    }

    /**
     * The order matters: inheritance is broken first, and the role assignment is added only if
     * that succeeded. Returns false when no "Full Control" role definition is found, the add gets
     * an error status (400 or above) or an exception occurs.
     */
    private boolean allowPermissionForDocumentLibrary(String baseurl, String token, Integer groupId, String emailId,
            String pbFolderName) {
        // Breaking role inheritance on the list named pbFolderName comes first; a false here stops
        // before any role lookup or assignment.
        boolean isPermissionRemoved = removePermissionForLibrary(baseurl, token, groupId, emailId, pbFolderName);
        if (!isPermissionRemoved) {
            logger.error("********removePermissionForLibrary********** false" );
                return false;
        }
        Integer roleDefId = getFullControlRoleDefId(baseurl, token, emailId);
        if (roleDefId == null) {
            logger.error("********getFullControlRoleDefId********** null" );
            return false;
        }
        // With groupId 7 and roleDefId 5 the URL ends in
        // "GetByTitle('PB')/roleassignments/addroleassignment(principalid=7,roledefid=5)" for a
        // list named PB.
        String url =
                PCHelperConstant.getPersonalSite(baseurl, emailId) + API_WEB_LISTS_GET_BY_TITLE + pbFolderName
                        + "')/roleassignments/addroleassignment(principalid=" + groupId + ",roledefid=" + roleDefId
                        + ")";

        // Uses the HttpClient from HttpClientUtil instead of the HttpURLConnection and getProxy()
        // path used by the other calls; the POST carries no body and only the Authorization
        // header.
        HttpPost httpPost = new HttpPost(url);
        HttpClient httpclient = HttpClientUtil.getSSlConnection();

        HttpResponse response;
        boolean success = true;
        try {

            httpPost.addHeader(AUTHORIZATION, BEARER + token);
            response = httpclient.execute(httpPost);
            logger.debug(response.getStatusLine().getReasonPhrase() + "....allowPermissionForDocumentLibrary...."+ response.getStatusLine().getStatusCode());
            // Any status below 400, redirects included, counts as success.
            if (response.getStatusLine().getStatusCode() >= 400) {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            logger.debug(" allowPermissionForDocumentLibrary  ...." + e);
            logger.debug(EXCEPTION + e.getMessage());
        } finally {
            // The finally block releases the request and shuts the connection manager down, so
            // each call works with its own client, and that client cannot be used again
            // afterwards.
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }

        logger.debug("**********************allowPermissionForDocumentLibrary****************" + success);
        return success;
    }

    /**
     * Posts breakroleinheritance(true) for the list named pbFolderName. Only statuses 404 and 400
     * count as failure here, so a 401 or 500 still returns true, unlike the 400-and-above rule in
     * allowPermissionForDocumentLibrary.
     */
    private static boolean removePermissionForLibrary(String baseurl, String token, Integer groupId, String emailId, String pbFolderName) {
        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + API_WEB_LISTS_GET_BY_TITLE + pbFolderName
                +"')/breakroleinheritance(true)";
        HttpPost httpPost = new HttpPost(url);
        HttpClient httpclient = HttpClientUtil.getSSlConnection();

        HttpResponse response;
        boolean success = true;
        try {
            httpPost.addHeader(AUTHORIZATION, BEARER + token);
            response = httpclient.execute(httpPost);
            logger.debug(response.getStatusLine().getReasonPhrase() + "...." + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 404 || response.getStatusLine().getStatusCode() == 400) {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            logger.trace("" + e);
            logger.error(EXCEPTION + e.getMessage());
        } finally {
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        logger.debug("**********************removePermissionForLibrary****************" + success);
        return success;
    }

    /**
     * Appends "_api/web/roledefinitions" straight to baseUrl without a slash or the personal-site
     * path, so baseUrl must end with "/". Returns the Id of the first definition named "Full
     * Control" ignoring case, or null when none matches or anything throws.
     */
    private Integer getFullControlRoleDefId(String baseUrl, String token, String emailId) {
        Integer roleDefId = null;
        String url = baseUrl + "_api/web/roledefinitions";
        try {
            URL obj = new URL(url);
            logger.debug("  ......proxy isLibraryExists.........." + url);
            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            con.setRequestMethod("GET");
            con.setRequestProperty(AUTHORIZATION, BEARER + token);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            int responseCode = con.getResponseCode();

            logger.debug(con.getContent() + "....status code  for isLibraryExists....." + responseCode);
            InputStream in = con.getInputStream();
            String encoding = con.getContentEncoding();
            encoding = encoding == null ? UTF_8 : encoding;
            String body = IOUtils.toString(in, encoding);
            JSONObject jsonObject = new JSONObject(body);
            String payload = jsonObject.optString("d");
            if (payload != null) {
                jsonObject = new JSONObject(payload);
                JSONArray arr = jsonObject.getJSONArray(RESULTS);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    String roleNameVal = (String) object.get("Name");
                    // The cast expects the parsed Id to be an Integer; any other type throws, the
                    // catch swallows it and the method returns null.
                    Integer roleIdVal = (Integer) object.get("Id");

                    // Returns on the first match, so if several definitions share the name, the
                    // earliest in the array wins.
                    if ("Full Control".equalsIgnoreCase(roleNameVal)) {
                        roleDefId = roleIdVal;
                        logger.debug("......full access control refId...." + roleDefId);
                        return roleDefId;
                    }
                }
            }
        } catch (Exception e) {
            logger.debug(EXCEPTION + e);
            logger.debug("Exception while checking getFullControlRoleDefId:" + e.getMessage());
        }
        return roleDefId;
    }

    /**
     * Posts the login name as a new member of the group, then grants the group its role on the
     * list. Returns true only when the user POST and the whole permission chain both succeed.
     */
    private boolean assignUserForGroupId(String baseurl, String token, Integer groupId, String emailId, String loginName,
            String pbFolderName) {

        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/web/sitegroups(" + groupId + ")/users";

        Proxy proxy = getProxy();
        boolean success = true;
        URL obj = null;
        HttpURLConnection con = null;
        try {
            logger.debug("  proxy assignUserForGroupId.....HttpURLConnection....................................");

            obj = new URL(url);

            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty(AUTHORIZATION, BEARER + token);

            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            // The login name is placed between single quotes without escaping, so a name
            // containing a quote changes the JSON that is sent.
            final String userBody =
                    "{ '__metadata': { 'type': 'SP.User' },  'LoginName': '" + loginName + "' }";

            con.connect();

            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, UTF_8);
            osw.write(userBody);
            osw.flush();
            osw.close();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8));
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            br.close();
            // Reached only after the member POST returned a success status, because an error
            // status makes getInputStream throw and skips the permission step.
            boolean isPermissionAllowed = allowPermissionForDocumentLibrary(baseurl, token, groupId, emailId,pbFolderName);
            if (!isPermissionAllowed) {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            logger.trace("" + e);
            logger.error(" exception assignUserForGroupId  ...." + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        logger.debug("**********************createLibrary****************" + success);
        return success;
    }

    /**
     * Lists all site groups and matches groupName against each group's LoginName ignoring case.
     * The loop does not break, so if several groups match, the last one's Id is returned; null
     * means no match or an error.
     */
    private Integer getGroupIdForName(String baseurl, String token, String groupName, String emailId) {
        Integer groupId = null;
        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/Web/SiteGroups/";
        try {
            URL obj = new URL(url);
            logger.debug("  ......proxy getGroupIdForName.........." + url);
            Proxy proxy = getProxy();
            HttpURLConnection con;
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }
            con.setRequestMethod("GET");
            con.setRequestProperty(AUTHORIZATION, BEARER + token);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            int responseCode = con.getResponseCode();

            logger.debug(con.getContent() + "....status code  for getGroupIdForName....." + responseCode);
            InputStream in = con.getInputStream();
            String encoding = con.getContentEncoding();
            encoding = encoding == null ? UTF_8 : encoding;
            String body = IOUtils.toString(in, encoding);
            JSONObject jsonObject = new JSONObject(body);
            String payload = jsonObject.optString("d");
            if (payload != null) {
                jsonObject = new JSONObject(payload);
                JSONArray arr = jsonObject.getJSONArray(RESULTS);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    String groupNameVal = (String) object.get("LoginName");
                    Integer groupIdVal = (Integer) object.get("Id");
                    logger.debug(groupIdVal + ".........." + groupNameVal);
                    // A NullPointerException when groupName is null is caught below, and the
                    // method then returns null.
                    if (groupName.equalsIgnoreCase(groupNameVal)) {
                        groupId = groupIdVal;
                        logger.debug(".........." + object);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug(EXCEPTION + e);
            logger.debug("Exception while checking getGroupIdForName:" + e.getMessage());
        }
        return groupId;
    }

    /**
     * Posts a new group titled groupName to the personal site. The later lookup compares against
     * LoginName, so the group is found again only if the server gives it a LoginName equal to that
     * title. Returns false on any exception or error status.
     */
    private boolean createLibraryGroup(String baseurl, String token, String groupName, String emailId) {
        String url = PCHelperConstant.getPersonalSite(baseurl, emailId) + "/_api/web/sitegroups";

        Proxy proxy = getProxy();
        boolean success = true;
        URL obj = null;
        HttpURLConnection con = null;
        try {
            logger.debug(
                    "  proxy createLibraryGroup..custom value...HttpURLConnection....................................");

            obj = new URL(url);
            if (proxy == null) {
                con = (HttpURLConnection) obj.openConnection();
            } else {
                con = (HttpURLConnection) obj.openConnection(proxy);
            }

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty(AUTHORIZATION, BEARER + token);

            con.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE);
            con.setRequestProperty(ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            // The group title goes between single quotes unescaped, in the same way as the list
            // title in createLibrary and the user name in assignUserForGroupId.
            final String groupBody = "{ '__metadata': { 'type': 'SP.Group' },  'Title': '" + groupName + "' }";

            con.connect();

            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, UTF_8);
            osw.write(groupBody);
            osw.flush();
            osw.close();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), UTF_8));
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            br.close();

        } catch (Exception e) {
            success = false;
            logger.debug(" createLibraryGroup  ...." + e);
            logger.debug(EXCEPTION + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        logger.debug("********************user token **createLibrary****************" + success);
        return success;
    }
}
