/*
 * Pulls records from a configured REST API and hands each parsed page to SparkRestDataHandler for
 * writing to HDFS, driven by source and table documents read as MongoDB DBObjects. setAuthDetails,
 * directly or through testAuth, must run first: it fills authSchemes, the auth request parts and,
 * for basic auth or after a successful OAuth call, accessToken. getDataFetchConfiguration then
 * loads the data headers, query parameters and paging settings, putting the token into the
 * Authorization header. copyRestDataToHDFS (full load) and cdcWrapper (incremental) choose a fetch
 * strategy from fetch_mechanism: a plain URL list, next-link chains, a page number in a query
 * parameter or in the URL path, or limit and offset. Each fetched body passes through
 * getJsonRecord, which converts XML to JSON when the source is XML and shapes the records by the
 * table's schema.
 */
package consumers.genericrest;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.rest.json.RestJsonUtils;
import infoworks.tools.filecrawler.generic.typedetection.PathElement;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;
import infoworks.tools.mongodb.store;

import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.minidev.json.parser.JSONParser;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.json.XML;

public class GenericRestUtility {

	/**
	 * Matched case-insensitively against configured data header names in getDataFetchConfiguration
	 * to find the header that receives the token.
	 */
	private static final String AUTHORIZATION_HEADER_KEY="Authorization";
	/**
	 * Placeholder inside a configured Authorization header value; authHeaderValue swaps each
	 * occurrence for the token.
	 */
	private static final String AUTH_TOKEN_SIGN = "$authtoken";
	public static final Logger LOG = Logger.getLogger(GenericRestUtility.class);
	
	/**
	 * Read by the traverse methods, which take no source argument of their own, so it should be
	 * the same source the callers pass in.
	 */
	private DBObject sourceObject;
	
	private static final String BASIC_AUTH_NAME = "basic_authentication";
	/**
	 * Only these two scheme names make the copy and traverse methods call testOAuthSchemes again
	 * before fetching; basic_authentication and "none" never contact the auth server.
	 */
	private static final String OAUTH_1_NAME  ="oauth";
	private static final String OAUTH_2_NAME  ="oauth_2.0";
	
	/**
	 * Two values of fetch_mechanism: uri_type puts the page number in the URL path, request_params
	 * sends it as a query parameter.
	 */
	private static final String PAGINATION_URI_TYPE = "uri_type";
	private static final String PAGINATION_REQUEST_PARAMS = "request_params";

	private String authUrl;
	private String authHttpMethod;
	private String authRequestContent;
	private HashMap<String,String> authRequestHeader;
	private HashMap<String,String> authRequestParams;
	private String authTokenJsonPath;
	/**
	 * Null until setAuthDetails runs, and every copy method compares it, so that call has to come
	 * first.
	 */
	private String authSchemes;
	
	private HashMap<String,String> dataRequestHeader;
	private HashMap<String,String> dataRequestParams;

	private String fetchMechanism;
	
	private String sampleUrl;
	/**
	 * Set only by the two-argument constructor; traversePages, traversePaginationURIPath and
	 * traversePagesForLimitAndOffset pass this field, not a parameter, to getJsonRecord and the
	 * writer.
	 */
	private DBObject tableObject;

	
	/**
	 * Empty until filled with the basic-auth secret_key or an OAuth token;
	 * getDataFetchConfiguration substitutes it into the Authorization header only when it is
	 * non-empty.
	 */
	String accessToken;
	/**
	 * Prepended as plain text to every next-link value in linked-list crawls; the empty default
	 * leaves absolute next links unchanged.
	 */
	private String baseUrlGroupPrefix;
	
	
	/**
	 * pageParamKey names the page query parameter or path segment; pageParamValue is the first
	 * page as text and is parsed with Integer.parseInt at the start of each traversal, so the
	 * empty default makes those traversals throw unless the table configuration supplies a number.
	 */
	private String pageParamKey;
	private String pageParamValue;
	
	/**
	 * When true, getJsonRecord converts each response from XML to JSON before extracting records.
	 */
	private boolean isXMLSource;
	
	ObjectMapper mapper;

	/**
	 * Leaves tableObject null, so this instance suits testAuth; the traversal methods read the
	 * tableObject field and need the two-argument constructor.
	 */
	public GenericRestUtility(DBObject sourceObject) {
		this.sourceObject = sourceObject;
		authRequestParams = new HashMap<String, String>();
		authRequestHeader =new HashMap<String, String>();
		dataRequestHeader = new HashMap<String,String>();
		dataRequestParams = new HashMap<String,String>();
		
		mapper = new ObjectMapper();
		baseUrlGroupPrefix = "";
		
		pageParamKey="";
		pageParamValue = "";
		accessToken="";
		authHttpMethod = "POST";
		
	}
	
	/**
	 * Same defaults as the one-argument constructor, plus the table document that the traversal
	 * methods use for parsing and writing.
	 */
	public GenericRestUtility(DBObject sourceObject, DBObject tableObject) {
		this.sourceObject = sourceObject;
		this.tableObject = tableObject;
		authRequestParams = new HashMap<String, String>();
		authRequestHeader =new HashMap<String, String>();
		dataRequestHeader = new HashMap<String,String>();
		dataRequestParams = new HashMap<String,String>();
		
		mapper = new ObjectMapper();
		
		baseUrlGroupPrefix = "";
		
		pageParamKey="";
		pageParamValue = "";
		
		accessToken = "";
		authHttpMethod = "POST";
		isXMLSource = false;
	}

	/**
	 * set the authrequest header and params
	 * @param sourceObject
	 */
	public void setAuthDetails(DBObject sourceObject){
		
		// auth_mechanism is required; for any scheme other than "none" the request_params and
		// request_headers lists must also exist, and a repeated key keeps its last value because
		// both targets are HashMaps.
		DBObject authDetailObject =  null;
		DBObject connectionObject = (DBObject)sourceObject.get("connection");	
		// auth_details is optional; without it authUrl becomes empty while the token path and HTTP
		// method keep their earlier values.
		if(connectionObject.containsField("auth_details")){
			authDetailObject = (DBObject)connectionObject.get("auth_details");
		}

		this.authSchemes = (String)connectionObject.get("auth_mechanism");
		
		if(authDetailObject != null && authDetailObject.containsField("oauth_url")){
			this.authUrl = (String)authDetailObject.get("oauth_url");
		}else{
			this.authUrl="";
		}
		
		if(authDetailObject != null && authDetailObject.containsField("oauth_token_json_path")){
			this.authTokenJsonPath = (String)authDetailObject.get("oauth_token_json_path");
		}
		
		// request_type is honoured only when auth_details exists; otherwise the POST default
		// stays.
		if (authDetailObject != null && connectionObject.containsField("request_type")) {
			this.authHttpMethod	= (String) connectionObject.get("request_type");
		}
		LOG.info("auth url " + this.authUrl + " authschemes " + this.authSchemes + "authHttpMethod" + this.authHttpMethod);
		if(!authSchemes.equalsIgnoreCase("none")){
			BasicDBList paramsCursor = (BasicDBList)connectionObject.get("request_params");
			for (Object object : paramsCursor){
				BasicDBObject paramObject = (BasicDBObject)object;
				String key = (String)paramObject.get("key");
				String value = (String)paramObject.get("value");
				LOG.info(key);
				authRequestParams.put(key, value);
			}

			// May be null when request_content is absent; testOAuthSchemes sends it as the body
			// only for POST.
			this.authRequestContent = (String)connectionObject.get("request_content");
			LOG.info("authRequestContent loaded");
			BasicDBList headersCursor = (BasicDBList)connectionObject.get("request_headers");
			for (Object object : headersCursor){
				BasicDBObject headerObject = (BasicDBObject) object;
				String key = (String) headerObject.get("key");
				String value =(String) headerObject.get("value");	
				LOG.info(key);
				authRequestHeader.put(key, value);
			}
		}
		
		// For basic authentication the stored secret_key is itself the token and no server call is
		// made; auth_details is required for this scheme.
		if(this.authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME)){
			if(authDetailObject.containsField("secret_key")){
				accessToken = (String)authDetailObject.get("secret_key");
			}
		}
		
		// Case-insensitive "xml" turns the flag on; this method never turns it back off.
		if(sourceObject.containsField("source_data_format")){
			String sourceResponsetype = sourceObject.get("source_data_format").toString();
			if(sourceResponsetype.equalsIgnoreCase("xml"))
				this.isXMLSource = true;
		}
	}
	
	/**
	 * Sends auth params as query parameters and auth headers to authUrl, reads the body as UTF-8
	 * and takes the token at authTokenJsonPath. Returns true only for a non-null value; any
	 * exception, including HTTP, parse or path errors, gives false. The client is closed by
	 * try-with-resources.
	 */
	public boolean testOAuthSchemes(){
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()){
			LOG.info("Enter into Oauth schemes");
			StringWriter writer=new StringWriter();
			HttpPost httpPost = new HttpPost(this.authUrl);
			URIBuilder authUri = new URIBuilder(httpPost.getURI());
			for(String key: authRequestParams.keySet())
				authUri.addParameter(key, authRequestParams.get(key));
			httpPost.setURI(authUri.build());

			// The request always goes out as a POST; authHttpMethod only decides whether
			// request_content is attached as the body.
			if(this.authHttpMethod.toUpperCase().equals("POST")){
				StringEntity entity = new StringEntity(this.authRequestContent);
				httpPost.setEntity(entity);
			}
			
			for(String key: authRequestHeader.keySet()){
				String headerName = key;
				String headerValue = authRequestHeader.get(key);
				httpPost.addHeader(headerName, headerValue);
			}

			LOG.info("MAKING CALL FOR OAUTH");
			HttpResponse response = httpClient.execute(httpPost);
			IOUtils.copy(response.getEntity().getContent(),writer,"UTF-8");
			String jsonBody = writer.toString();
			LOG.info("Response received from Oauth server");
			LOG.info("authtokenJsonPath is "+authTokenJsonPath);
			// Logs, at debug level, the class-file URLs of JsonPath and JSONParser, which shows
			// which jars supply them at runtime.
			Class klass1=JsonPath.class;
			URL location1 =
					klass1.getResource('/' + klass1.getName().replace('.', '/') + ".class");
			LOG.debug("location of jsonPath is "+location1.toString());
			
			Class klass=JSONParser.class;
			URL location =
					klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
			LOG.debug("location of JSONParser is "+location.toString());

			DocumentContext jsonContext = JsonPath.parse(jsonBody);
			JsonPath jsonPath = JsonPath.compile(authTokenJsonPath);
			// Cleared first, so a read that throws leaves null instead of the previous token.
			this.accessToken = null;
			// read is generic, so a non-string value at the path throws ClassCastException here,
			// which the catch turns into false.
			this.accessToken = jsonContext.read(jsonPath);
			
			if(this.accessToken == null){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * For Basic Auth and none no check is made; OAuth checks for accesstoken generation
	 * @param sourceObject
	 * @return
	 */
	public boolean testAuth(DBObject sourceObject){
		// Loads the auth details as a side effect, so a successful testAuth also prepares this
		// instance for getDataFetchConfiguration.
		setAuthDetails(sourceObject);
		if(this.authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME) || this.authSchemes.equalsIgnoreCase("none")){
			// basic auth and none 
			return true;
		}else{
			// Only OAuth-style schemes reach here; the result depends on a token actually being
			// found in the server response.
			return testOAuthSchemes();
		}
	}
	
	/**
	 * Sends a GET with the stored data params and headers and returns the body whatever the HTTP
	 * status; any failure is logged with the URL and rethrown as a RuntimeException.
	 */
	public String getDataFromURLApacheHttpClient(String url){
		StringWriter writer = new StringWriter();
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()){
			List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();		

			for(String key : dataRequestParams.keySet())
				requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));	
			
			HttpGet httpGet = new HttpGet(url);
			// With no params the URI is just rebuilt from the original; otherwise the params are
			// appended to any query the URL already has.
			URI uri = new URIBuilder(httpGet.getURI()).build();
			if(requestParamsList.size()>0)
				uri = new URIBuilder(httpGet.getURI())
				.addParameters(requestParamsList)
				.build();

			for(String key : dataRequestHeader.keySet())
				httpGet.addHeader(key, dataRequestHeader.get(key));
			
			httpGet.setURI(uri);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			IOUtils.copy(httpResponse.getEntity().getContent(),writer,"UTF-8");
			String data = writer.toString();
			return data;		
		}catch(Exception e){
			LOG.info("url failed " + url);
			LOG.info(e.getMessage());
			throw new RuntimeException(e);
		}	
	}

	/**
	 * Should run after setAuthDetails or testAuth, because the token is substituted into the
	 * Authorization header only here; request_headers and request_params must be lists in
	 * rest_crawl_configuration.
	 */
	public void getDataFetchConfiguration(DBObject tableObject){
		DBObject ingestionConfiguration = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionConfiguration.get("rest_crawl_configuration");
		
		BasicDBList headersCursor = (BasicDBList)restCrawlConfigObject.get("request_headers");

		if(restCrawlConfigObject.containsField("base_group_url_prefix")){
			this.baseUrlGroupPrefix = (String)restCrawlConfigObject.get("base_group_url_prefix");
		}
		
		if(restCrawlConfigObject.containsField("page_param_key")){
			this.pageParamKey = (String)restCrawlConfigObject.get("page_param_key");
		}

		if(restCrawlConfigObject.containsField("page_param_initial_value")){
			this.pageParamValue = (String)restCrawlConfigObject.get("page_param_initial_value");
		}
		
		for (Object object : headersCursor){
			BasicDBObject paramObject = (BasicDBObject)object;
			String key = (String)paramObject.get("key");
			String value = (String)paramObject.get("value");
			// Example: header value "Bearer $authtoken" with token "abc" is stored as "Bearer
			// abc"; with an empty token the value is stored as written.
			if(key.equalsIgnoreCase(AUTHORIZATION_HEADER_KEY) && accessToken.length()>0)
				value = authHeaderValue(value, accessToken);
			dataRequestHeader.put(key, value);
		}
			
		BasicDBList paramsCursor = (BasicDBList)restCrawlConfigObject.get("request_params");
		for (Object object : paramsCursor){
			BasicDBObject paramObject = (BasicDBObject)object;
			String key = (String)paramObject.get("key");
			String value = (String)paramObject.get("value");
			dataRequestParams.put(key, value);
		}
		
		this.fetchMechanism = (String)restCrawlConfigObject.get("fetch_mechanism");
		
		BasicDBList baseURLCursor = (BasicDBList)restCrawlConfigObject.get("base_url_group");
		
		this.sampleUrl = (String)restCrawlConfigObject.get("meta_url");
	}

	/**
	 * For each base URL, writes the first page, then keeps reading next_url_json_path from each
	 * response and fetching that link until the path yields no string. Example: prefix "P", next
	 * value "/items?p=2" gives the next request "P/items?p=2".
	 */
	public void copyLinkListDataToHDFS(DBObject sourceObject,DBObject tableObject){
		
		DBObject ingestionObject = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionObject.get("rest_crawl_configuration");
		String nextURLJsonPath = (String)restCrawlConfigObject.get("next_url_json_path");
		String sourceBasePath = (String)sourceObject.get("hdfs_path");
		String tableId = tableObject.get("_id").toString();
		BasicDBList baseURLList = (BasicDBList)restCrawlConfigObject.get("base_url_group");
		SparkRestDataHandler handler = new SparkRestDataHandler();
		
		for(Object object : baseURLList){
			String url = object.toString();
			String records = getDataFromURLApacheHttpClient(url);
			String firstparseRecords =  getJsonRecord(records,tableObject);
			handler.writeToHdfs(sourceObject,tableObject,firstparseRecords,null);
			LOG.info("current url in linklist is " + url);
			
			// getTokenFromJsonPath returns null for a missing path, unparsable body or non-string
			// value, and any of these ends the chain for this base URL.
			url = getTokenFromJsonPath(records, nextURLJsonPath);
			while(url != null){
				// The token is refreshed before every follow-up page; the first page relies on the
				// refresh done in copyRestDataToHDFS.
				if(this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME)||this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)){
					testOAuthSchemes();
				}
				url = baseUrlGroupPrefix + url;
				LOG.info("current url in linklist is " + url);
				records = getDataFromURLApacheHttpClient(url);
				// The next link is read from the raw response before parsing, so the chain
				// continues even if only the records are written.
				url  = getTokenFromJsonPath(records,nextURLJsonPath);
				String parseRecords =  getJsonRecord(records,tableObject);
				handler.writeToHdfs(sourceObject,tableObject,parseRecords,null);
				if(url == null)
					break;
			} 
		}
	}

	/**
	 * The page key is left out of the fixed params because traversePages adds it with the running
	 * page number.
	 */
	public void copyPaginationDataToHDFS(DBObject sourceObject,DBObject tableObject,boolean iscdc){
		DBObject ingestionObject = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionObject.get("rest_crawl_configuration");
		BasicDBList baseURLList = (BasicDBList)restCrawlConfigObject.get("base_url_group");
		String tableId = tableObject.get("_id").toString();
		String sourceBasePath = (String)sourceObject.get("hdfs_path");

		String url = "";
		try{
			List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();	
			for(String key : dataRequestParams.keySet()){
				if(!key.equalsIgnoreCase(this.pageParamKey))
					requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));	
			}
		

			// Each base URL is paged from the same initial value; the first failure stops the
			// remaining URLs and is rethrown after logging the URL.
			for(Object object : baseURLList){
				url = object.toString();
				traversePages(url,null,sourceBasePath,requestParamsList,iscdc);
			}	
		}catch(Exception e){
			LOG.info("pagination url " + url + " data failed");
			throw e;
		}
	}

	/**
	 * Requests pages pageParamValue, +1, +2 and so on until the server answers outside 200–210.
	 * Example: initial "1" and key "page" gives ?page=1, ?page=2, ?page=3, and a 404 on page 3
	 * ends after writing two pages.
	 */
	public void traversePages(String url,String dumpDataBasePath,String sourceBasePath,List<NameValuePair> requestParamsList,boolean iscdc){
		try{
			Integer paramIntValue = Integer.parseInt(this.pageParamValue);	
			SparkRestDataHandler handler = new SparkRestDataHandler();
			while(true){
		
				if(this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME)||this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)){
					testOAuthSchemes();
				}
					
				StringWriter writer=new StringWriter();
				// A fresh client per page, closed once the body is read or the status check ends
				// the loop.
				CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				HttpGet httpGet = new HttpGet(url);
				URI uri = new URIBuilder(httpGet.getURI())
						.addParameters(requestParamsList)
						.addParameter(this.pageParamKey, paramIntValue.toString())
						.build();
				httpGet.setURI(uri);	
				for(String key : dataRequestHeader.keySet())
					httpGet.addHeader(key, dataRequestHeader.get(key));
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				LOG.info("Page url is " + uri.toString());

				// The status check is the only normal way out of this loop; a non-success status
				// ends traversal for this URL without an error.
				if(httpResponse.getStatusLine().getStatusCode() > 210 || httpResponse.getStatusLine().getStatusCode() < 200){
					httpClient.close();
					return;
				}
				IOUtils.copy(httpResponse.getEntity().getContent(),writer,"UTF-8");
				httpClient.close();
				String data = writer.toString();				

				String parseRecords =  getJsonRecord(data,tableObject);
				// The CDC flag only chooses the handler's write method; request building is the
				// same.
				if(iscdc){
					handler.writeCDCataToHdfs(sourceObject,tableObject,parseRecords,null);
				}else{
					handler.writeToHdfs(sourceObject,tableObject,parseRecords,null);
				}
				paramIntValue = paramIntValue + 1;
			}			
		}catch(Exception e){
			LOG.info("traverse pagination failed");
			LOG.info(e.getMessage());
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * One GET per base URL with no paging; OAuth tokens are refreshed before each URL.
	 */
	public void copyUrlListDataToHDFS(DBObject sourceObject,DBObject tableObject){
		DBObject ingestionObject = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionObject.get("rest_crawl_configuration");
		SparkRestDataHandler handler = new SparkRestDataHandler();
		String sourceBasePath = (String)sourceObject.get("hdfs_path");
		String tableId = tableObject.get("_id").toString();
		BasicDBList baseURLList = (BasicDBList)restCrawlConfigObject.get("base_url_group");
		for(Object object : baseURLList){
			if(this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME) || this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)){
				testOAuthSchemes();
			}
			String url = object.toString();	
			String records = getDataFromURLApacheHttpClient(url);
			String parseRecords =  getJsonRecord(records,tableObject);
			handler.writeToHdfs(sourceObject,tableObject,parseRecords,null);
		}
	}

	/**
	 * Returns the string at the JsonPath expression, or null for any exception, which callers
	 * treat as "no next link".
	 */
	public String getTokenFromJsonPath(String jsonData, String jsonPath){
		try{		
			DocumentContext jsonContext = JsonPath.parse(jsonData);
			JsonPath jp = JsonPath.compile(jsonPath);
			String token = jsonContext.read(jp);
			return token;	
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * String.replace treats the placeholder literally, so the "$" needs no escaping, and every
	 * occurrence is replaced.
	 */
	public String authHeaderValue(String authHeaderStringValue,String seceretKey){
		authHeaderStringValue = authHeaderStringValue.replace(AUTH_TOKEN_SIGN, seceretKey);
		LOG.info("authHeaderStringValue is set");
		return authHeaderStringValue;
	}

	/**
	 * For each base URL, builds the first page URL with the page number as a path segment after
	 * pageParamKey, then follows pages via traversePaginationURIPath, which writes with
	 * writeToHdfs. Failures are rethrown carrying only the message.
	 */
	public void copyPaginationURIPathCDCDataToHDFS(DBObject sourceObject,DBObject tableObject){
		DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionObject.get("rest_crawl_configuration");
		String sourceBasePath = (String) sourceObject.get("hdfs_path");
		String tableId = tableObject.get("_id").toString();
		BasicDBList baseURLGroup = (BasicDBList)restCrawlConfigObject.get("base_url_group");
		try {
			for (Object object : baseURLGroup) {
				String baseUrl = object.toString();
				// use_meta_as_base must be present as a Boolean; when true, a URL that already has
				// a "/key/" segment has the value after it replaced instead of a new segment
				// appended.
				if ((boolean) restCrawlConfigObject.get("use_meta_as_base")) {
					if (baseUrl.contains("/" + this.pageParamKey + "/")) {
						// Example: key "page", initial "1", URL "x/page/7/y": everything after the
						// last "/page/" is cut and "1" appended, giving "x/page/1".
						baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/" + this.pageParamKey + "/")
								+ this.pageParamKey.length() + 2) + this.pageParamValue;
						traversePaginationURIPath(baseUrl, sourceBasePath,null);
					} else {
						// The URL lacks the page segment, so one is appended.
						preparePaginationURIPathURL(baseUrl, sourceBasePath,null);
					}
				} else {
					preparePaginationURIPathURL(baseUrl, sourceBasePath,null);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Appends "key/value" as the final path segments. Example: "x/items" with key "page" and
	 * initial "1" gives "x/items/page/1"; a URL ending in "/" gets no extra slash.
	 */
	public void preparePaginationURIPathURL(String baseUrl,String sourceBasePath,String dumpBasePath){	
		try {
			if (baseUrl.endsWith("/")) {
				baseUrl = baseUrl + pageParamKey + "/" + this.pageParamValue;
			} else {
				baseUrl = baseUrl + "/" + pageParamKey + "/" + this.pageParamValue;
			}
			traversePaginationURIPath(baseUrl, sourceBasePath,dumpBasePath);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		
	}

	/**
	 * Replaces everything after the last "/" with the page number, e.g. "x/page/1" with 2 gives
	 * "x/page/2"; a URL with no "/" becomes just the number.
	 */
	public String nextPaginationURIPathURL(String baseUrl, int pageParamIntValue) {
		try {
			return baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1) + pageParamIntValue;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Walks path-numbered pages from pageParamValue upward, writing each page, until a status
	 * outside 200–210 ends the loop; anything thrown is logged and rethrown wrapped.
	 */
	public void traversePaginationURIPath(String baseUrl, String sourceBasePath,String dumpDataBasePath) {
		try {
			Integer paramIntValue = Integer.parseInt(this.pageParamValue);
			SparkRestDataHandler handler = new SparkRestDataHandler();
		
			List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();

			for (String key : dataRequestParams.keySet()) {
				if (!key.equalsIgnoreCase(this.pageParamKey))
					requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));
			}

			while (true) {

				if (authSchemes.equalsIgnoreCase(OAUTH_1_NAME) || authSchemes.equalsIgnoreCase(OAUTH_2_NAME)) {
					testOAuthSchemes();
				}

				StringWriter writer = new StringWriter();
				CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				HttpGet httpGet = new HttpGet(baseUrl);
				// The page number lives in the path, so the query holds only the fixed params,
				// with the page key removed.
				URI uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).build();

				for (String key : dataRequestHeader.keySet())
					httpGet.addHeader(key, dataRequestHeader.get(key));
				httpGet.setURI(uri);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() > 210
						|| httpResponse.getStatusLine().getStatusCode() < 200) {
					httpClient.close();
					return;
				}
				LOG.info("Page url is " + uri.toString());
				IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
				httpClient.close();
				String data = writer.toString();
				String parseRecords = getJsonRecord(data, tableObject);
				handler.writeToHdfs(sourceObject, tableObject, parseRecords,null);
				// The counter and URL advance together, so the next request's final path segment
				// is one higher than the page just written.
				paramIntValue = paramIntValue + 1;
				
				baseUrl = nextPaginationURIPathURL(baseUrl, paramIntValue);
				
			}
		} catch (Exception e) {
			LOG.info("traverse pagination failed");
			LOG.info(e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Fetches every URL of one uncrawled group in url_groups and writes each as CDC data; no OAuth
	 * refresh is done here, so it relies on the headers set by getDataFetchConfiguration.
	 */
	public void copyRestCDCDataToHDFS(DBObject sourceObject, DBObject tableObject) {
		DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
		String sourceBasePath = (String) sourceObject.get("hdfs_path");
		String tableId = tableObject.get("_id").toString();
		// Each url_groups entry holds a "value" list of URLs and may hold an is_crawled flag.
		BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
		boolean isCDCGroupCrawled = false;
		SparkRestDataHandler handler = new SparkRestDataHandler();
		for (Object object : baseURLList) {
			BasicDBObject basicDBObject = (BasicDBObject) object;
			if (basicDBObject.containsKey("is_crawled")) {
				boolean isCrawled = (boolean) basicDBObject.get("is_crawled");
				// Only the first group with is_crawled false is fetched per call, and it is then
				// marked crawled in tableObject, as in copyLinkListCDCDataToHDFS. Groups without
				// an is_crawled field are skipped entirely.
				if (!isCrawled && !isCDCGroupCrawled) {
					BasicDBList urllist = (BasicDBList) basicDBObject.get("value");
					for (Object urlObject : urllist) {
						String url = urlObject.toString();
						LOG.info("cdc data url is " + url);
						String records = getDataFromURLApacheHttpClient(url);
						String jsonRecords = getJsonRecord(records, tableObject);
						handler.writeCDCataToHdfs(sourceObject, tableObject, jsonRecords,null);
					}
					isCDCGroupCrawled = true;
					basicDBObject.put("is_crawled", true);
				}
			}
		}
	}
	
	/**
	 * Like copyRestCDCDataToHDFS, picks the first group whose is_crawled is false, but follows the
	 * next-link chain from each of its URLs, writing every page as CDC data, then marks the group
	 * crawled.
	 */
	public void copyLinkListCDCDataToHDFS(DBObject sourceObject, DBObject tableObject) {
		DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
		SparkRestDataHandler handler = new SparkRestDataHandler();
		String nextURLJsonPath = (String) restCrawlConfigObject.get("next_url_json_path");
		String sourceBasePath = (String) sourceObject.get("hdfs_path");
		String tableId = tableObject.get("_id").toString();
		BasicDBList cdcURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
		// Rebuilt so the updated groups can be stored back into the table document in their
		// original order.
		BasicDBList crawledURList = new BasicDBList();
		boolean isCDCGroupCrawled = false;
		for (Object object : cdcURLList) {
			BasicDBObject basicDBObject = (BasicDBObject) object;
			if (basicDBObject.containsKey("is_crawled")) {
				boolean isCrawled = (boolean) basicDBObject.get("is_crawled");
				if (!isCrawled && !isCDCGroupCrawled) {
					BasicDBList urllist = (BasicDBList) basicDBObject.get("value");
					for (Object urlObject : urllist) {
						String url = urlObject.toString();
						String records = getDataFromURLApacheHttpClient(url);
						LOG.info("current url in linklist is " + url);
						// Same chain rules as copyLinkListDataToHDFS: a null link from
						// getTokenFromJsonPath ends this URL's chain.
						url = getTokenFromJsonPath(records, nextURLJsonPath);
						String parseRecords = getJsonRecord(records, tableObject);
						handler.writeCDCataToHdfs(sourceObject, tableObject, parseRecords,null);
						while (url != null) {
							if (this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME)
									|| this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)) {
								testOAuthSchemes();
							}
							// Prefix applied only to follow-up links, never to the group's own
							// URLs.
							url = this.baseUrlGroupPrefix + url;
							LOG.info("current url in linklist is " + url);
							records = getDataFromURLApacheHttpClient(url);
							url = getTokenFromJsonPath(records, nextURLJsonPath);
							parseRecords = getJsonRecord(records, tableObject);
							handler.writeCDCataToHdfs(sourceObject, tableObject, parseRecords,null);
							if (url == null)
								break;
						}
					}
					isCDCGroupCrawled = true;
					basicDBObject.put("is_crawled", true);
				}
			}
			// Every group, crawled or not, is appended, so url_groups keeps all entries in order.
			crawledURList.add(basicDBObject);
		}
		// Only the in-memory table document is updated; this method does no store write, unlike
		// resetCDCAfterInitializeAndIngest.
		restCrawlConfigObject.put("url_groups", crawledURList);
		ingestionObject.put("rest_crawl_configuration", restCrawlConfigObject);
		tableObject.put("ingestion_configuration", ingestionObject);
	}
	
	private void copyURIPathRestData(DBObject sourceObject, DBObject tableObject) {
			// Path pagination for full loads shares the CDC-named routine, which writes with
			// writeToHdfs.
			copyPaginationURIPathCDCDataToHDFS(sourceObject, tableObject);
	}
	
	public void copyRestDataToHDFS(DBObject sourceObject, DBObject tableObject,String dfiJobType) {
		// Dispatches a full load by fetch_mechanism; a missing value falls through to the plain
		// URL list.
		DBObject ingestion_configuration = (DBObject) tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject) ingestion_configuration.get("rest_crawl_configuration");
		boolean isAppendMode = false;
		if(ingestion_configuration.containsField("is_append_mode")){
			isAppendMode = (boolean) ingestion_configuration.get("is_append_mode");
		}
		
		// One token refresh before dispatch; the link-list crawl depends on it for its first
		// request, since it refreshes only before follow-up pages.
		if(this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME) || this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)){
			testOAuthSchemes();
		}
		String fetchMechanism = (String) restCrawlConfigObject.get("fetch_mechanism");
		if(fetchMechanism == null)
			fetchMechanism = "none";
		LOG.info("Fetch mechanism : " + fetchMechanism);
		// Example: "linked_list" follows next links, "request_params" pages by query parameter,
		// "uri_type" pages by path, "request_params_limit_and_offset" steps an offset, and any
		// other value, including the "none" default, fetches each URL once.
		if (fetchMechanism.equalsIgnoreCase("linked_list")) {
			copyLinkListDataToHDFS(sourceObject, tableObject);
		} else if (fetchMechanism.equalsIgnoreCase(PAGINATION_URI_TYPE) 
				|| fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS)) {			
			if(fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS))
				copyPaginationDataToHDFS(sourceObject,tableObject,false);
			else
				copyURIPathRestData(sourceObject, tableObject);
		}else if(fetchMechanism.equalsIgnoreCase("request_params_limit_and_offset")){
			copyLimitOffsetDataToHDFS(sourceObject,tableObject,false);
		} else {
			copyUrlListDataToHDFS(sourceObject, tableObject);
		}
	}
/*
 * Generic CDC method dispatching by fetch mechanism
 */
	public void cdcWrapper(DBObject sourceObject,DBObject tableObject){
		// Dispatches an incremental load by fetch_mechanism, with no token refresh before
		// dispatch.
		DBObject ingestion_configuration = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestion_configuration.get("rest_crawl_configuration");
		// fetch_mechanism must be present here; unlike copyRestDataToHDFS there is no "none"
		// default.
		String fetchMechanism = (String)restCrawlConfigObject.get("fetch_mechanism");
		if(fetchMechanism.equalsIgnoreCase("linked_list")){
			copyLinkListCDCDataToHDFS(sourceObject,tableObject);
		}else if(fetchMechanism.equalsIgnoreCase(PAGINATION_URI_TYPE) || fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS)){
			if(fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS))
				copyPaginationDataToHDFS(sourceObject,tableObject,true);
			else
				copyPaginationURIPathCDCDataToHDFS(sourceObject, tableObject);
		}else if(fetchMechanism.equalsIgnoreCase("request_params_limit_and_offset")){
			copyLimitOffsetDataToHDFS(sourceObject,tableObject,true);
		}else{
			// The fallback reads url_groups, not base_url_group, and fetches one uncrawled group
			// per call.
			copyRestCDCDataToHDFS(sourceObject,tableObject);	
		}
	}
	
	/**
	 * Pages each base URL by limit and offset. limit_param_key, offset_param_key,
	 * limit_param_initial_value and offset_param_value are all required, since toString is called
	 * on each.
	 */
	public void copyLimitOffsetDataToHDFS(DBObject sourceObject,DBObject tableObject,boolean isCDC){
		DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
		BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("base_url_group");
		String pageLimitKey = restCrawlConfigObject.get("limit_param_key").toString();
		String offSetLimitKey = restCrawlConfigObject.get("offset_param_key").toString();
		String pageLimitValue = restCrawlConfigObject.get("limit_param_initial_value").toString();
		String offSetInitValue = restCrawlConfigObject.get("offset_param_value").toString();

		String url = "";
		try {
			List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();
			for (String key : dataRequestParams.keySet()) {
				// Both keys are left out of the fixed params because
				// traversePagesForLimitAndOffset adds them on every request.
				if (!key.equalsIgnoreCase(pageLimitKey) && !key.equalsIgnoreCase(offSetLimitKey))
					requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));
			}

			for (Object object : baseURLList) {
				url = object.toString();
				traversePagesForLimitAndOffset(url, requestParamsList,
						pageLimitKey,
						pageLimitValue,
						offSetLimitKey,
						offSetInitValue,
						isCDC);
			}
		} catch (Exception e) {
			LOG.info("pagination url " + url + " data failed");
			throw e;
		}
	}
	
	/**
	 * Sends the fixed params plus offset and limit, writes each successful page, and stops at the
	 * first status outside 200–210; any exception is logged and rethrown wrapped.
	 */
	public void traversePagesForLimitAndOffset(String url, List<NameValuePair> requestParamsList, String limitKey,
			String limitValue, String offSetKey, String offSetInitValue, boolean isCDC) {
		try {
			Integer limitIntValue = Integer.parseInt(limitValue);
			Integer offSetIntInitValue = Integer.parseInt(offSetInitValue);
			SparkRestDataHandler handler = new SparkRestDataHandler();
			while (true) {

				if (this.authSchemes.equalsIgnoreCase(OAUTH_1_NAME)
						|| this.authSchemes.equalsIgnoreCase(OAUTH_2_NAME)) {
					testOAuthSchemes();
				}

				StringWriter writer = new StringWriter();
				CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				HttpGet httpGet = new HttpGet(url);
				URI uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList)
						.addParameter(offSetKey, offSetIntInitValue.toString())
						.addParameter(limitKey, limitIntValue.toString()).build();
				httpGet.setURI(uri);	
				for (String key : dataRequestHeader.keySet())
					httpGet.addHeader(key, dataRequestHeader.get(key));
				HttpResponse httpResponse = httpClient.execute(httpGet);
				LOG.info("Page url is " + uri.toString());
				if(httpResponse.getStatusLine().getStatusCode() > 210 || httpResponse.getStatusLine().getStatusCode() < 200){
					httpClient.close();
					return;
				}
				IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
				httpClient.close();
				String data = writer.toString();
				String parseRecords = getJsonRecord(data, tableObject);
				if (isCDC)
					handler.writeCDCataToHdfs(sourceObject, tableObject, parseRecords,null);
				else
					handler.writeToHdfs(sourceObject, tableObject, parseRecords,null);
				// The limit stays fixed while the offset advances by it. Example: offset 0, limit
				// 50 gives offset=0&limit=50, then 50, then 100.
				offSetIntInitValue = offSetIntInitValue + limitIntValue;
			}
		} catch (Exception e) {
			LOG.info("traverse pagination failed");
			LOG.info(e.getMessage());
			throw new RuntimeException(e);
		}	
	}

	/**
	 * Marks every url_groups entry that has an is_crawled flag as not crawled, so the next CDC run
	 * starts from the first group again, then saves the whole table document to the "tables"
	 * collection by its _id. Tables without url_groups are left untouched and not saved.
	 */
	public void resetCDCAfterInitializeAndIngest(DBObject tableObject) {
		DBObject ingestionObject = (DBObject)tableObject.get("ingestion_configuration");
		DBObject restCrawlConfigObject = (DBObject)ingestionObject.get("rest_crawl_configuration");
		String tableId = tableObject.get("_id").toString();
		if (restCrawlConfigObject.containsField("url_groups")) {
			BasicDBList cdcURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
			BasicDBList crawledURList = new BasicDBList();
			for(Object object : cdcURLList){
				BasicDBObject basicDBObject = (BasicDBObject)object;
				if(basicDBObject.containsKey("is_crawled")){
					boolean isCrawled = (boolean)basicDBObject.get("is_crawled");
				 basicDBObject.put("is_crawled",false);		
				}
				// Entries without the flag are kept unchanged, preserving the list's order and
				// size.
				crawledURList.add(basicDBObject);
			}
			restCrawlConfigObject.put("url_groups", crawledURList);
			ingestionObject.put("rest_crawl_configuration", restCrawlConfigObject);
			tableObject.put("ingestion_configuration", ingestionObject);
			store.set("tables", tableObject, new ObjectId(tableId));
		}
	}
	
	/**
	 * Builds path elements from json_schema_breadcrumb, derives the record root from json_schema,
	 * reads the column types from tableJsonStrng and passes the response to
	 * RestJsonUtils.convertToJsonRecords. Any failure, including a missing field, is printed and
	 * rethrown as IllegalArgumentException("parsing failed").
	 */
	public String getJsonRecord(String restResponse,DBObject tableObject){
		
		try{
			DBObject ingestConfObject =  (DBObject) tableObject.get("ingestion_configuration");
			BasicDBList breadCumbList = (BasicDBList)ingestConfObject.get("json_schema_breadcrumb");		
			BasicDBList jsonSchema =  (BasicDBList)ingestConfObject.get("json_schema");
			LinkedList<PathElement> pathElements = RestJsonUtils.getPath(breadCumbList);	
			LinkedList<PathElement> rootPathElements = RestJsonUtils.getRootPath(pathElements, jsonSchema, false);
			String tableJsonStr = tableObject.get("tableJsonStrng").toString();
			StructDatatype structDatatype = Utils.getDatatype(tableJsonStr, false);
			// XML is converted first, so the breadcrumb and schema always apply to JSON.
			if(isXMLSource)
				restResponse = convertXMLTOJSON(restResponse);
			String parsedResponse =  RestJsonUtils.convertToJsonRecords(restResponse, rootPathElements, pathElements,structDatatype);
			return parsedResponse;
			
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("parsing failed");
			 throw new IllegalArgumentException("parsing failed");
		
		}
	}
	
	public StructField[] getJsonRecordSchema(String restResponse,BasicDBList jsonSchema){
		return null;
	}
	
	/**
	 * Converts XML text to a JSON string using org.json's XML.toJSONObject, printing both input
	 * and output to standard output; any failure becomes IllegalArgumentException("XML conversion
	 * failed").
	 */
	public String convertXMLTOJSON(String xmlInput){
		try{
			System.out.println("XML string is "+xmlInput);
	        JSONObject xmlJSONObject = XML.toJSONObject(xmlInput);
	        // toString() without an indent argument gives compact JSON, one line with no
	        // indentation.
	        String jsonPrettyPrintString = xmlJSONObject.toString();
	        System.out.println("conversion is "+jsonPrettyPrintString);
	        return jsonPrettyPrintString;
		}catch(Exception e){
			System.out.println("XML conversion failed");
			 throw new IllegalArgumentException("XML conversion failed");
		}
	}
}
