package JP.co.torvabex.ldap;

import JP.co.torvabex.ldap.coder.Encoder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * LDIFテンプレート(LdifProperties) にデータを補完し
 * LDIFデータを作成します。<br> <br>
 * <pre>
 * dn: cn=%surName%%namae%,ou=X%orgCode%,ou=People,dc=example
 * objectClass: inetOrgPerson
 * mail: {Text}%mail%
 * sn: {Base64}%surName%
 * </pre>
 *
 * ％記号で囲われた文字列は、指定properties の同一キーデータに置換されます。<br>
 * 値の先頭の {} で囲われた文字列は、値のエンコード形式を指定します。<br>
 */
public class LdifGenerator {
	/**
	 * Maps keys "JP.co.torvabex.ldap.LdifGenerator.<type>" to Encoder class names.
	 */
	private Properties m_props = new Properties();
	private final static String PROPERTIES_FILE = "encoder.properties";
	private static Logger log = Logger.getLogger(LdifGenerator.class);

	/**
	 * default properties file loaded. <br>
	 * default properties file is.. {@link #PROPERTIES_FILE}
	 */
	public LdifGenerator(){
		try{
			// If the resource is missing, load fails and only a fatal log is written. The
			// generator then has no default encoders.
			InputStream in = this.getClass().getResourceAsStream(PROPERTIES_FILE);
			m_props.load(in);
			in.close();
			if(log.isDebugEnabled()){
				log.debug("ENCODER.size=" + m_props.size());
				String [] key = (String[])m_props.keySet().toArray(new String[m_props.size() ]);
				Arrays.sort(key);
				for (int i = 0;i < key.length; i++){
					log.debug("ENCODER: " + key[i] +
						"="+m_props.getProperty(key[i]));
				}
			}
		}catch(Exception e){
			log.fatal("default properties not found.",e);
		}
	}

	/**
	 * default properties file loaded. <br>
	 * default properties file is.. {@link #PROPERTIES_FILE}<br>
	 * merge properties whose key starts with this class name.
	 * @param props properties object
	 */
	public LdifGenerator(Properties props){
		this();
		Enumeration enumeration = props.keys();
		while(enumeration.hasMoreElements()){
			String key = (String)enumeration.nextElement();
			// The class name is used as a regex without escaping, so each '.' matches any
			// character. Matching keys override the defaults.
			if(key.matches("^" + this.getClass().getName() + ".*")){
				m_props.setProperty(key,props.getProperty(key));
			}
		}
	}

	/**
	 * LDIFTemplate is complemented with params.<br>
	 * @param template template record（value: "%property%" or "{encoder}value"）<br>
	 * 　　　・%property% → replaced with the params value<br>
	 * 　　　・{encoder} → value encoding
	 * @param params complementation data
	 * @return LDIF data
	 */
	public LdifProperties generate(LdifProperties template,Properties params){
		LdifProperties props = new LdifProperties();

		//dn
		String tmplDn = template.getDN();
		// The DN gets % substitution but no {type} encoding.
		String dn = generateValue(tmplDn,params);
		props.setDN(dn);

		Enumeration enumeration = template.keys();
		while(enumeration.hasMoreElements()){
			String name = (String)enumeration.nextElement();
			String [] values = template.get(name);
			for (int i = 0;i < values.length; i++){
				String enc = getEncodeType(values[i]);
				String value = values[i];
				if(enc.length() > 0){
					// Strips the "{type}" prefix: for "{Base64}%sn%", enc is "Base64" (6 chars),
					// so the value starts at index 8.
					value = values[i].substring(enc.length()+2);
				}
				value = generateValue(value,params);
				// Encoding runs after substitution, so it is the filled-in value that gets
				// encoded.
				value = encode(value,enc);
				props.put(name,value);
			}
		}
		return props;
	}

	/**
	 * complementation value.
	 * @param tmplLine property
	 * @param params complementation data.
	 * @return complementation value.
	 */
	private String generateValue(String tmplLine,Properties params){
		// Replaces %name% pairs left to right, and unknown names become "". With a=X and no b,
		// "cn=%a%-%b%" gives "cn=X-". An unpaired '%' is dropped: "50%off" gives "50off".
		StringBuffer buff = new StringBuffer();
		while(true){
			int start = tmplLine.indexOf('%');
			if (start < 0){
				buff.append(tmplLine);
				break;
			}
			buff.append(tmplLine.substring(0 ,start));
			tmplLine = tmplLine.substring(start + 1);
			int end = tmplLine.indexOf('%');
			if (end < 0){
				buff.append(tmplLine);
				break;
			}
			String var = tmplLine.substring(0,end);
			buff.append(params.getProperty(var,""));
			tmplLine = tmplLine.substring(end + 1);
		}
		return buff.toString();
	}

	/**
	 * if value is not encode value,return "".
	 * @param tmplLine property
	 * @return string of encode type
	 */
	public static String getEncodeType(String tmplLine){
		if(tmplLine == null || tmplLine.length() == 0){
			return "";
		}
		if(tmplLine.charAt(0)!='{'){
			return "";
		}
		int end = tmplLine.indexOf('}');
		// "{}" and a value with no closing brace both mean no encoding, so the text is kept
		// literally.
		if(end < 2){
			return "";
		}
		return tmplLine.substring(1,end);
	}

	/**
	 * get encoded string
	 * @param str
	 * @param enc encode type
	 * @return encoded string
	 */
	public String encode(String str,String enc){
		if(enc==null || enc.equals("")){
			return str;
		}
		String clsName =
			m_props.getProperty(this.getClass().getName() + "." + enc);

		String value = "";
		try{
			Encoder encoder =  (Encoder)Class.forName(clsName).newInstance();
			value = encoder.encode(str);
		}catch(Exception e){
			if(log.isDebugEnabled()){
				log.debug("ENCODER.size=" + m_props.size());
				String [] key = (String[])m_props.keySet().toArray(new String[m_props.size() ]);
				Arrays.sort(key);
				for (int i = 0;i < key.length; i++){
					log.debug("ENCODER: " + key[i] + "="+m_props.getProperty(key[i]));
				}
			}

			log.error("encoding error. type=[" + enc + "],Encoder=[" + clsName + "]",e);
			value = "";
		}
		// The type prefix is kept: "{Base64}" plus the encoded text. On failure only "{type}" is
		// returned, with nothing after it.
		return "{" + enc + "}" + value;
	}

	/**
	 * creates the Encoder instance for the encode type.<br>
	 * if no encoder is configured, JP.co.torvabex.ldap.coder.DummyEncoder is used.
	 * @param enc encodeType
	 * @return Instance of subclass for encodeType, or null on error.
	 */
	public Encoder getEncoder(String enc){
		// Falls back to DummyEncoder when no class is configured. Null is returned only if
		// instantiation fails.
		String clsName = m_props.getProperty(
									this.getClass().getName() + "." + enc,
									"JP.co.torvabex.ldap.coder.DummyEncoder");
		Encoder encoder = null;
		try{
			encoder =  (Encoder)Class.forName(clsName).newInstance();
		}catch(Exception e){
			log.error("encoder instance error. type=[" + enc + "],Encoder=[" + clsName + "]",e);
		}
		return encoder;
	}
}
