package org.welraria.sas.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.welraria.sas.schema.Attribute;
import org.welraria.sas.schema.ObjectFactory;
import org.welraria.sas.schema.Sas;

/**
 * This class provides a single public method to obtain Secure Object data from the Secure Attribute Server.
 * The call is synchronous.
 */
public class ObjectRequester {
	/**
	 * Property keys read from sas-client.properties; each string must match the key used in that
	 * file.
	 */
	private static final String PREFIX = "prefix";
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String ENABLE_HOST = "enablehost";
	private static final String ENABLE_PORT = "enableport";
	private static final String VERSION = "version";
	private static final String ARCH_VERSION = "arch.version";
	/**
	 * Only the exact value "on" enables test mode; any other value, or none, behaves as "off".
	 */
	private static final String TEST_MODE = "test.mode";
	private static final String MY_IP_ADDRESS = "my.ip.address";
	private static final String TEST_OVERRIDE_LOCATION = "test.override.location";
	private static final String PROPERTIES_LOCATION = "properties.location";
	private static final String SEPARATOR = "file.separator";
	private static final String KEY_FILE_NAME = "symmetric";
	private static final String ID_FILE_NAME = "id";
	private static final String TEST_MODE_OFF = "off";
	private static final String TEST_MODE_ON = "on";
	private static final int VERSION_2 = 2;
	private static final int HALF_SECOND = 500;
	private static final int KEY_SIZE = 16;
	/**
	 * Used for every listener attempt in test mode, so retries in test mode all try this one port.
	 */
	private static final int SINGLE_PORT = 22182;
	/**
	 * Random ports fall in STARTING_PORT + [0, NUMBER_PORTS), i.e. 22100 to 22198.
	 */
	private static final int STARTING_PORT = 22100;
	private static final int NUMBER_PORTS = 99;
	private static final int THIRTY_SECONDS = 30000;
	/**
	 * Length of the "FS_" prefix, where the object name starts in environment variable names.
	 */
	private static final int KEY_INDEX_START = 3;
	private static final int RETRY_COUNT = 10;
	/**
	 * Loaded lazily; volatile so a Properties set by one thread is seen whole by others.
	 */
	private volatile Properties properties = null;

	private static final String SAS_KEY = "SAS_KEY";

	private static final String SAS_ID = "SAS_ID";

	public ObjectRequester() {
	}

	/**
	 * Gets the version of the client in string form
	 * @return the version in String form
	 * @throws IOException this is thrown from loadProperties method if the properties are not loaded (loadProperties method)
	 */
	public String getVersion() throws IOException {
		// Returns null when the loaded properties have no "version" key.
		if (properties == null) {
			properties = loadProperties();
		}
		return properties.getProperty(VERSION);
	}

	/**
	 * Internal method
	 * Gets the properties of the client in a Properties object
	 * @return the Properties object
	 * @throws IOException this is thrown from loadProperties method if the properties are not loaded (loadProperties method)
	 */
	protected Properties getProperties() throws IOException {
		if (properties == null) {
			properties = loadProperties();
		}
		return properties;
	}

	/**
	 * Calls the SAS.  This may also use a cached Object if one is found.
	 *
	 * @param secureObject is the name of the Secure Object being requested.
	 * @return Returns a Sas object populated with the Attributes of the secure object.
	 * @throws IOException There are several possible causes of an IOException.  Some of the causes
	 *                     include (but are not limited to):<br>
	 *                     - No port available to be used for callback.<br>
	 *                     - Configuration of client was wrong or missing.<br>
	 *                     - Obtaining the symmetric key failed.<br>
	 *                     - Calling the Sas server failed.
	 */
	public Sas getSecureObject(String secureObject) throws IOException {
		// The cache is checked before any configuration is loaded, so a cache hit needs no
		// properties file.
		Sas sas = SasCache.sasCacheGet(secureObject);
		if (sas != null) {
			// If we have a Sas Object then return it, otherwise call to get a new object from Sas to put in the cache.
			return sas;
		}
		// Two threads may both load here; each gets a complete Properties, and the last assignment
		// stays.
		if (properties == null) {
			properties = loadProperties();
		}
		sas = unmarshalResult(secureObject);
		// Only non-null results are cached, so a failed lookup is retried on the next call.
		if (sas != null) {
			SasCache.sasCachePut(secureObject, sas);
		}
		return sas;
	}

	/**
	 * Removes all entries from the Sas cache.
	 */
	public void clearSasCache() {
		SasCache.sasCacheRemoveAll();
	}

	/**
	 *
	 * @param secureObject is the name of the secure object you need the data for
	 * @return the Sas with all the attributes in it.
	 * @throws IOException if the secure object cannot be retrieved
	 */
	protected Sas unmarshalResult(String secureObject) throws IOException {
		// Precondition: properties already loaded. Environment sources win over the override
		// directory and over any server call.
		if (isCloudFoundry() || isTestSystem()) {
			return getDataFromEnvironment(secureObject);
		} else {
			Sas sas;
			String testOverrideLocation = properties.getProperty(TEST_OVERRIDE_LOCATION, "");
			// An empty override location means "not set", so the server is called.
			if (!testOverrideLocation.equals("")) {
				sas = unmarshalOverrideResult(secureObject, testOverrideLocation);
			} else {
				String archVersion = properties.getProperty(ARCH_VERSION);
				boolean newArchitecture = false;
				if (archVersion != null) {
					// A non-numeric arch.version throws NumberFormatException here; a missing one
					// selects the older protocol.
					int version = Integer.parseInt(archVersion);
					if (version >= VERSION_2) {
						newArchitecture = true;
					}
				}

				if (newArchitecture) {
					sas = newUnmarshalJaxbResult(secureObject);
				} else {
					sas = unmarshalJaxbResult(secureObject);
				}
			}
			return sas;
		}
	}

	/**
	 *
	 * @param secureObject is the name of the secure object
	 * @param testOverrideLocation is the override directory if there is one in the properties
	 * @return the Sas object filled with the secure object and all its attributes
	 * @throws IOException if the override file cannot be read
	 */
	private Sas unmarshalOverrideResult(String secureObject, String testOverrideLocation) throws IOException {
		// The override file is named exactly after the secure object, inside the override
		// directory.
		String overrideLocation = getOverrideLocation(testOverrideLocation);
		Map<String, Attribute> attrs = new HashMap<>();
		String file = overrideLocation + secureObject;
		Properties overrideProperties = loadOverrideData(file);
		// Every property in the file becomes one attribute holding a single value.
		for (Enumeration<?> e = overrideProperties.propertyNames(); e.hasMoreElements(); ) {
			String attrName = (String) e.nextElement();
			String value = overrideProperties.getProperty(attrName);
			Attribute attr;
			// Only this attribute is stored Base64 in the file; the others are used as their
			// platform-default bytes.
			if (attrName.equals("fchKeystoreData")) {
				attr = new Attribute(attrName,new byte[][] {Base64.decode(value)});
			} else {
				attr = new Attribute(attrName, new byte[][] {value.getBytes()});
			}
			attrs.put(attrName, attr);
		}
		Sas sas = new Sas();
		sas.setAttributes(attrs);
		return sas;
	}

	/**
	 * A relative location is resolved against the directory the properties file was loaded from,
	 * if any.
	 */
	private String getOverrideLocation(String testOverrideLocation) {
		String separator = System.getProperty(SEPARATOR);
		String overrideLocation = testOverrideLocation;
		if (!isAbsolutePath(overrideLocation)) {
			String propertiesLocation = properties.getProperty(PROPERTIES_LOCATION);
			if (propertiesLocation != null) {
				// Example: properties.location "/home/u/.sas" and location "overrides" give
				// "/home/u/.sas/overrides/".
				overrideLocation = propertiesLocation + separator + overrideLocation;
			}
		}
		// The result always ends in a separator so callers can append a file name directly.
		if (!overrideLocation.endsWith(separator)) {
			overrideLocation += separator;
		}
		return overrideLocation;
	}

	private Sas getDataFromEnvironment(String secureObject) throws IOException {
		Map<String, Attribute> attributes = new HashMap<>();
		Map<String, String> env = System.getenv();
		// Variables are named FS_<object>_<attribute>
		Set<Map.Entry<String, String>> entries = env.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			String key = entry.getKey();
			// The prefix match ignores case, and so does the object name compare; the attribute
			// name keeps its case.
			if (key.toUpperCase().startsWith("FS_")) {
				// The search starts after "FS_", so the object name cannot contain '_' but the
				// attribute name can. Example: FS_db_user_name for object "db" gives attribute
				// "user_name".
				int index = key.indexOf('_', KEY_INDEX_START);
				if (index == -1) {
					continue;
				}
				String objectName = key.substring(KEY_INDEX_START, index);
				if (objectName.equalsIgnoreCase(secureObject)) {
					String attrName = key.substring(index + 1);
					String attrValue = entry.getValue();
					Attribute attr;
					if ("fchKeystoreData".equals(attrName)) {
						byte[] binaryData = Base64.decode(attrValue);
						attr = new Attribute(attrName, binaryData);
					} else {
						attr = new Attribute(attrName, attrValue.getBytes());
					}
					attributes.put(attrName, attr);
				}
			}
		}
		// Unlike the server paths, a missing object here is an error, not a null result.
		if (attributes.size() == 0) {
			throw new IOException("Object [" + secureObject + "] not found.");
		}
		Sas sas = new Sas();
		sas.setAttributes(attributes);
		return sas;
	}

	protected String getEnvironmentVariable(String varName) {
		return System.getenv(varName);
	}

	private Properties loadOverrideData(String file) throws IOException {
		Properties overrideProperties = new Properties();
		InputStream propStream = null;
		try {
			propStream = new FileInputStream(file);
			overrideProperties.load(propStream);
		} catch (FileNotFoundException e) {
			throw new IOException("Sas Client failed to find test override file: " + file, e);
		} catch (IOException e) {
			throw new IOException("Sas Client failed to read test override file: " + file, e);
		} finally {
			if (propStream != null) {
				propStream.close();
			}
		}
		return overrideProperties;
	}

	private boolean isAbsolutePath(String path) {
		String separator = System.getProperty(SEPARATOR);
		// A ':' anywhere counts as absolute so drive-letter paths such as "C:\dir" are not
		// prefixed.
		return (path.indexOf(':') != -1 || path.startsWith(separator));
	}

	/**
	 * Calls SAS to return a populated Sas object.  It may use JAXB to unmarshal a returned Xml document.
	 *
	 * @param secureObject is the name of the secure object that is being retrieved.
	 * @return a populated Sas object.
	 * @throws IOException This will happen if the Sas Server cannot be contacted.
	 */
	private Sas unmarshalJaxbResult(String secureObject) throws IOException {
		// Older protocol: the server is told this host's address and a listener port.
		String urlString = null;
		boolean listenerStarted = false;
		int retryCount = 0;
		String myIp = properties.getProperty(MY_IP_ADDRESS);
		if (myIp == null) {
			myIp = getMyRealIpAddress();
		}
		String testMode = properties.getProperty(TEST_MODE, TEST_MODE_OFF);
		Encryptor encryptor = new Encryptor(testMode);
		byte[] key = encryptor.getKey();
		// Up to RETRY_COUNT attempts, each with a fresh port and a half-second pause after a
		// failed start.
		while (!listenerStarted && retryCount < RETRY_COUNT) {
			int port = getRandomPort();
			String text = myIp + ":" + port;
			String resultString = encryptor.encrypt(text);
			urlString = buildUrl(secureObject, text, key);
			ValidationListener listener = new ValidationListener(port, resultString);
			try {
				listener.start(testMode);
				listenerStarted = true;
			} catch (SasListenerException e) {
				retryCount++;
				try {
					Thread.sleep(HALF_SECOND);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (!listenerStarted) {
			throw new IOException("Sas Client could not start its listener.");
		}
		Sas sas = null;
		// The URL built in the last attempt is used, matching the port of the last listener tried.
		URL url = createUrl(urlString);
		JAXBElement<Sas> root = doUnmarshal(url);
		if (root != null) {
			sas = root.getValue();
		}
		return sas;
	}

	/**
	 * Unmarshals XML returned by SAS to create a Sas object
	 *
	 * @param secureObject is the name of the Sas object to get
	 * @return the populated Sas object
	 * @throws IOException if there is a communication issue with SAS
	 */
	private Sas newUnmarshalJaxbResult(String secureObject) throws IOException {
		String myIp = properties.getProperty(MY_IP_ADDRESS);
		if (myIp == null) {
			myIp = getMyRealIpAddress();
		}
		// Must run first: it creates the key and id files that getSymmetricKey and getUniqueId
		// read below.
		checkEnabled(myIp);
		String testMode = properties.getProperty(TEST_MODE, TEST_MODE_OFF);

		Encryptor encryptor;
		if (TEST_MODE_ON.equals(testMode)) {
			encryptor = new Encryptor(testMode);
		} else {
			encryptor = new Encryptor(getSymmetricKey());
		}

		// The current time in milliseconds is the plaintext; only its encrypted form is sent.
		String message = Long.toString(System.currentTimeMillis());
		String encryptedMessage = encryptor.encrypt(message);

		String urlString = newBuildUrl(secureObject, getUniqueId(), myIp, encryptedMessage);

		Sas sas = null;
		URL url = createUrl(urlString);

		JAXBElement<Sas> root = doUnmarshal(url);
		if (root != null) {
			sas = root.getValue();
		}
		return sas;
	}

	/**
	 * First look in system properties.
	 * If not found as system property, look in environment variables.
	 *
	 * @param name The name of the environment variable or property.
	 * @return The value found (or null if not found).
	 */
	protected String getValueFromEnvOrProperty(String name) {
		// A system property takes precedence over an environment variable of the same name.
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value;
	}

	private void checkEnabled(String myIp) throws IOException {
		// Beanstalk needs both SAS_KEY and SAS_ID; elsewhere a missing key file triggers
		// enrollment with the server.
		if (isBeanstalk()) {
			String key = getValueFromEnvOrProperty(SAS_KEY);
			String id = getValueFromEnvOrProperty(SAS_ID);
			if ((key == null) || (id == null)) {
				throw new IOException("Beanstalk Instance Not SAS enabled");
			}
		} else {
			String path = getFilePath();
			if (path == null) {
				byte[] key = getKeyFromSasServer(myIp);
				String id = myIp.replace('.', '-');
				writeIdAndKey(id, key);
			}
		}
	}
	/**
	 * Determine if running in Beanstalk.
	 * Beanstalk is assumed when the Sas id is set as a system property or environment variable.
	 *
	 * @return True if in Beanstalk, false otherwise.
	 */
	protected boolean isBeanstalk() {
		// SAS_ID alone decides this; SAS_KEY is checked separately in checkEnabled.
		return getValueFromEnvOrProperty(SAS_ID) != null;
	}

	/**
	 * Determine if running in Cloud Foundry.
	 * There is the VMC_APP_NAME set when running in Cloud Foundry.
	 *
	 * @return True if in Cloud Foundry, false otherwise.
	 */
	protected boolean isCloudFoundry() {
		return System.getenv("VMC_APP_NAME") != null;
	}

	/**
	 * Determine if running in a test environment.
	 *
	 * @return True if in test environment, false otherwise.
	 */
	protected boolean isTestSystem() {
		// Always false here; subclasses may override it to take data from environment variables.
		return false;
	}

	protected void writeIdAndKey(String id, byte[] key) throws IOException {
		String separator = System.getProperty(SEPARATOR);
		// This directory is also the first place getFilePath looks, so files written here are
		// found next time.
		String filePath = separator + "tmp" + separator + ".sas" + separator;
		File file = new File(filePath);
		if (!file.exists()) {
			// mkdir creates only the last directory; the parent tmp directory must already exist.
			file.mkdir();
		}
		if (!isOwnedByUser(file)) {
			throw new IOException("Sas Client can not write to " + filePath + ", which another user owns.");
		}
		// Owner gets read, write and execute on the directory so it can be listed and entered.
		restrictToOwner(file, true);

		// Write the key first, then the id.
		FileOutputStream out = null;
		file = new File(filePath + KEY_FILE_NAME);
		// Each file is created empty and restricted before any bytes are written, so the key is
		// never written to a file others may read.
		file.createNewFile();
		restrictToOwner(file, false);
		try {
			out = new FileOutputStream(file);
			out.write(key);
		} finally {
			if (out != null) {
				out.close();
			}
		}

		file = new File(filePath + ID_FILE_NAME);
		file.createNewFile();
		restrictToOwner(file, false);

		try {
			out = new FileOutputStream(file);
			out.write(id.getBytes());
		} finally {
			out.close();
		}
	}

	private static void restrictToOwner(File file, boolean executable) {
		// Clear the permission for everyone, then grant it back to the owner only.
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		if (executable) {
			file.setExecutable(false, false);
			file.setExecutable(true, true);
		}
	}

	private static boolean isOwnedByUser(File file) {
		// /tmp is shared, so a directory there that another user made is not trusted.
		try {
			return Files.getOwner(file.toPath()).getName().equals(System.getProperty("user.name"));
		} catch (IOException e) {
			return false;
		}
	}

	protected byte[] getKeyFromSasServer(String myIp) throws IOException {
		HttpsURLConnection connection = null;
		StringBuffer sb;
		BufferedReader rd = null;
		// Enrollment uses enablehost and enableport, not the host and port of object requests.
		String prefix = properties.getProperty(PREFIX);
		String host = properties.getProperty(ENABLE_HOST);
		String port = properties.getProperty(ENABLE_PORT);
		String version = properties.getProperty(VERSION);

		StringBuilder urlString = new StringBuilder(prefix);
		urlString.append(host);
		urlString.append(":");
		urlString.append(port);
		urlString.append("/sas-api/sasenable?version=");
		urlString.append(version);
		try {
			URL url = new URL(urlString.toString());
			// The cast requires the prefix to produce an https URL.
			connection = (HttpsURLConnection) url.openConnection();
			// Passes this host's IP to the server in the x-forwarded-for header.
			connection.setRequestProperty("x-forwarded-for", myIp + ", " + "sas-client");
			connection.setRequestMethod("GET");
			connection.setReadTimeout(THIRTY_SECONDS);
			rd = readKeyFromServer(connection);

			sb = new StringBuffer();
			String line;
			// Lines are joined with no separator before Base64 decoding, so line breaks in the
			// reply are dropped.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
		} catch (MalformedURLException e) {
			throw new IOException("Invalid URL generated to call to enable machine.", e);
		} catch (ProtocolException e) {
			throw new IOException("Protocol Error calling to enable machine.", e);
		} finally {
			closeConnection(connection, rd);
		}

		return Base64.decode(sb.toString());
	}

	/**
	 * Protected so the reading step can be replaced; the reply is read as UTF-8.
	 */
	protected BufferedReader readKeyFromServer(HttpURLConnection connection) throws IOException {
		connection.connect();
		return new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
	}

	private void closeConnection(HttpURLConnection connection, BufferedReader rd) {
		if (connection != null) {
			// Errors while closing the reader are ignored so they do not hide an earlier
			// exception.
			connection.disconnect();
		}
		try {
			if (rd != null) {
				rd.close();
			}
		} catch (IOException ignored) {
		}
	}

	//*************************** Helper methods ******************************************************************************
	private JAXBElement<Sas> doUnmarshal(URL url) throws IOException {
		try {
			ClassLoader cl = ObjectFactory.class.getClassLoader();
			// The schema package is resolved through ObjectFactory's class loader so it is found
			// even when this class loader differs.
			JAXBContext jc = JAXBContext.newInstance("org.welraria.sas.schema", cl);
			Unmarshaller u = jc.createUnmarshaller();
			@SuppressWarnings("unchecked")
			JAXBElement<Sas> root = (JAXBElement<Sas>) u.unmarshal(url);
			return root;
		} catch (JAXBException e) {
			throw new IOException("Sas Client failed to unmarshal result.", e);
		}
	}

	private URL createUrl(String urlString) throws IOException {
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			throw new IOException("Sas Client failed to create SAS URL.", e);
		}
	}

	private int getRandomPort() {
		String testMode = properties.getProperty(TEST_MODE, TEST_MODE_OFF);
		if (TEST_MODE_ON.equals(testMode)) {
			return SINGLE_PORT; // Port to use when not using the real Sas Web Server
		}
		Random random = new Random();
		// nextInt(99) yields 0 to 98.
		return STARTING_PORT + random.nextInt(NUMBER_PORTS);
	}

	private String getMyRealIpAddress() throws IOException {
		byte[] gatewayAddr = getMyGateway();
		Enumeration<NetworkInterface> netInterfaces = getNetworkInterfaces();
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();
			Enumeration<InetAddress> address = ni.getInetAddresses();
			while (address.hasMoreElements()) {
				InetAddress addr = address.nextElement();
				byte[] byteAddr = addr.getAddress();
				// Parsed as (no gateway and not loopback) or same subnet: without a gateway, the
				// first non-loopback address wins.
				if (null == gatewayAddr && !addr.isLoopbackAddress() || areSubnetsEqual(byteAddr, gatewayAddr)) {
					return addr.getHostAddress();
				}
			}
		}
		try {
			// Used when no interface matches the gateway.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// This should never happen, but if it does do a best effort
			return "127.0.0.1";
		}
	}

	private Enumeration<NetworkInterface> getNetworkInterfaces() throws IOException {
		try {
			return NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			throw new IOException("We had a socket error getting our own IP address", e);
		}
	}

	private byte[] getMyGateway() throws IOException {
		Process result = null;
		String line;

		BufferedReader output = null;
		try {
			result = Runtime.getRuntime().exec("netstat -nr");
			InputStreamReader inputStreamReader = new InputStreamReader(result.getInputStream());
			output = new BufferedReader(inputStreamReader);
			for (line = output.readLine(); line != null; line = output.readLine()) {
				line = line.trim();
				if (line.startsWith("0.0.0.0")) {
					break;
				}
			}

			inputStreamReader.close();

			if (line == null) {
				return null; // got no output
			}

			// The first token is the default route destination
			StringTokenizer tokenizer = new StringTokenizer(line);
			tokenizer.nextToken();

			String gatewayAddr = tokenizer.nextToken();

			// When the second token is the netmask 0.0.0.0, the gateway is the third token
			if (gatewayAddr.equals("0.0.0.0")) {
				gatewayAddr = tokenizer.nextToken();
			}

			return InetAddress.getByName(gatewayAddr).getAddress();
		} finally {
			if (output != null) {
				output.close();
			}
			if (result != null) {
				result.destroy();
			}
		}
	}

	private boolean areSubnetsEqual(byte[] address, byte[] gateway) {
		return (null != address) && (null != gateway) && address[0] == gateway[0] && address[1] == gateway[1];
	}

	private String buildUrl(String secureObject, String text, byte... key) throws IOException {
		String prefix = properties.getProperty(PREFIX);
		String host = properties.getProperty(HOST);
		String port = properties.getProperty(PORT);
		String version = properties.getProperty(VERSION);

		StringBuffer urlString = new StringBuffer(prefix);
		urlString.append(host);
		urlString.append(":");
		urlString.append(port);
		urlString.append("/sas-api/getsecureobject?object=");
		urlString.append(secureObject);
		urlString.append("&sas_id=");
		// Base64 may contain '+', '/' and '=', so the encoded key is URL-encoded.
		String base64 = Base64.encode(key);
		urlEncode(urlString, base64);
		urlString.append("&text=");
		urlString.append(text);
		urlString.append("&version=");
		urlString.append(version);
		return urlString.toString();
	}

	protected String newBuildUrl(String secureObject, String uniqueHostId, String clientIp, String encryptedMessage)
			throws IOException {
		String prefix = properties.getProperty(PREFIX);
		String host = properties.getProperty(HOST);
		String port = properties.getProperty(PORT);
		String version = properties.getProperty(VERSION);
		String archVersion = properties.getProperty(ARCH_VERSION);

		StringBuffer urlString = new StringBuffer(prefix);
		urlString.append(host);
		urlString.append(":");
		urlString.append(port);
		urlString.append("/sas-api/getsecureobject?object=");
		urlString.append(secureObject);
		urlString.append("&sas_id=");
		urlEncode(urlString, encryptedMessage);
		urlString.append("&host_id=");
		urlString.append(uniqueHostId);
		urlString.append("&text=");
		urlString.append(clientIp);
		urlString.append("&version=");
		urlString.append(version);
		urlString.append("&arch=");
		// Without arch.version the server is told architecture 2.
		urlString.append((archVersion == null) ? Integer.toString(VERSION_2) : archVersion);
		return urlString.toString();
	}

	private void urlEncode(StringBuffer urlString, String base64) throws IOException {
		try {
			String urlKey = URLEncoder.encode(base64, "UTF-8");
			urlString.append(urlKey);
		} catch (UnsupportedEncodingException e) {
			throw new IOException("Unsupported URL Encoding when creating URL", e);
		}
	}

	protected byte[] getSymmetricKey() throws IOException {
		if (isBeanstalk()) {
			// In Beanstalk the key comes Base64-encoded from SAS_KEY.
			String strKey = getValueFromEnvOrProperty(SAS_KEY);
			return Base64.decode(strKey);
		} else {
			return getSymmetricKeyFromFileSystem();
		}
	}

    private byte[] getSymmetricKeyFromFileSystem() throws IOException {
        String path = getFilePath();
        if (path == null) {
            throw new IOException("Failed to find machine symmetric key file.");
        }

        // The buffer is sized from the file and filled by a single read.
        File file = new File(path + KEY_FILE_NAME);
        int fileSize = (int) file.length();
        byte[] buffer = new byte[fileSize];

        FileInputStream in = null;
        int byteCount;
        try {
            in = new FileInputStream(file);
            byteCount = in.read(buffer);
        } catch (IOException e) {
            throw new IOException("Failed to read machine symmetric key file.", e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // The key file must hold exactly 16 bytes; an empty or longer file is rejected.
        if (byteCount != KEY_SIZE) {
            throw new IOException("Failed to read machine symmetric key file.");
        }
        return buffer;
    }

	/**
	 * The /tmp/.sas/ key file, in a directory this user owns, is preferred over /etc/fs-sas/; the
	 * returned path ends in a separator.
	 */
	protected String getFilePath() {
		String separator = System.getProperty(SEPARATOR);
		String filePath = separator + "tmp" + separator + ".sas" + separator;
		File file = new File(filePath + KEY_FILE_NAME);
		if (file.exists() && isOwnedByUser(new File(filePath))) {
			return filePath;
		} else {
			filePath = separator + "etc" + separator + "fs-sas" + separator;
			file = new File(filePath + KEY_FILE_NAME);
			if (file.exists()) {
				return filePath;
			}
		}
		return null;
	}

	protected String getUniqueId() throws IOException {
		if (isBeanstalk()) {
			return getValueFromEnvOrProperty(SAS_ID);
		}
		return getUniqueIdFromFileSystem();
	}

	protected String getUniqueIdFromFileSystem() throws IOException {
		String path = getFilePath();
		if (path == null) {
			throw new IOException("Failed to find machine id file.");
		}

		File file = new File(path + ID_FILE_NAME);
		BufferedReader in = null;
		String uniqueId;
		try {
			in = new BufferedReader(new FileReader(file));
			// Only the first line is the id; an empty file yields null.
			uniqueId = in.readLine();
		} catch (IOException e) {
			throw new IOException("Failed to read unique machine key", e);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return uniqueId;
	}

	/**
	 * Loads the properties from the sas-client.properties file if it exists or uses the ones included in the jar if not
	 * @return properties object from file
	 * @throws IOException if there is a problem loading the properties file
	 */
	private synchronized Properties loadProperties() throws IOException {
		Properties localProperties = new Properties();
		String userHomeDir = System.getProperty("user.home");
		// Lookup order: this user file, then the system class loader, then this class's loader,
		// then the internal resource.
		File tempFile = new File(userHomeDir + "/.sas/sas-client.properties");
		// A resource that is no file, such as one inside a jar, is read from its URL.
		URL url = null;
		if (!tempFile.exists()) {
			try {
				url = ClassLoader.getSystemResource("sas-client.properties");
				if (url != null && "file".equals(url.getProtocol())) {
					tempFile = new File(url.toURI());
				}
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL for sas-client.properties found", e);
			}
		}

		if (!tempFile.exists() && url == null) {
			try {
				url = ObjectRequester.class.getClassLoader()
						.getResource("sas-client.properties");
				if (url != null && "file".equals(url.getProtocol())) {
					tempFile = new File(url.toURI());
				}
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL for sas-client.properties found", e);
			}
		}

		// If nothing is found, the properties stay empty and no exception is thrown.
		loadPropertiesFromFileOrInternal(localProperties, tempFile, url);
		return localProperties;
	}

	/**
	 * Loads Properties object from the given file if present, otherwise uses internal property file
	 * @param localProperties properties object to set
	 * @param tempFile file to use to load the Properties
	 * @param url resource to use when the file is absent, or null for the internal property file
	 * @throws IOException if there is a problem loading the properties
	 */
	private void loadPropertiesFromFileOrInternal(Properties localProperties, File tempFile, URL url) throws IOException {
		InputStream propStream = null;
		String propertiesLocation = null;
		try {
			if (!tempFile.exists()) {
				propStream = (url != null) ? url.openStream()
						: ObjectRequester.class.getResourceAsStream("/sas-client-internal.properties");
			} else {
				propStream = new FileInputStream(tempFile);
				// Recorded so relative override locations resolve against this directory; not set
				// for the internal resource.
				propertiesLocation = tempFile.getParentFile().getAbsolutePath();
			}
			if (propStream != null) {
				localProperties.load(propStream);
				if (propertiesLocation != null) {
					localProperties.setProperty(PROPERTIES_LOCATION, propertiesLocation);
				}
			}
		} catch (FileNotFoundException e) {
			throw new IOException("Could not locate sas-client.properties", e);
		} catch (IOException e) {
			throw new IOException("Could not read sas-client.properties", e);
		} finally {
			if (propStream != null) {
				propStream.close();
			}
		}
	}
}
