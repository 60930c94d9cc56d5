package JP.co.torvabex.ldap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * holds LDIF attributes like properties.<br>
 * <ul>
 *  <li>holds the attribute values and a dn</li>
 *  <li>several values can be maintained for one attribute</li>
 *  <li>attribute name lookup ignores case</li>
 *  <li>language subtypes (;lang-xx[-YY]) are looked up with fallback</li>
 *  <li>it does not support binary values ("::") or values starting at '<'.</li>
 * </ul>
 */

public class LdifProperties {

   /**
    * m_tbl keys hold the casing of the latest put; m_tblLower holds lowercase keys. Both point to
    * the same array, so lookups ignore case while keys() reports the stored casing.
    */
   private Hashtable m_tbl = new Hashtable();
   private Hashtable m_tblLower = new Hashtable();
   private String m_dn = "";
	private static Logger log = Logger.getLogger(LdifProperties.class);

   public LdifProperties(){
   }

	public LdifProperties(LdifProperties ldif){
		setDN(ldif.getDN());
		Enumeration enumeration = ldif.keys();
		while(enumeration.hasMoreElements()){
			String name = (String)enumeration.nextElement();
			String values[] = ldif.get(name);
			for (int i = 0;i < values.length; i++){
				// put builds new arrays, so the copy shares only the String values with the
				// source.
				put(name,values[i]);
			}
		}
	}

   /**
    * @return dn value
    */
   public String getDN(){
      return m_dn;
   }

   /**
    * @param dn DN value string
    */
   public void setDN(String dn){
      m_dn = dn;
   }

   /**
    * get values of the attributes.
    * @param key
    * @return values array.
    */
   public String[] get(String key){
      // A missing attribute gives an empty array, never null.
      String values[] = new String[0];
      Object obj = m_tblLower.get(key.toLowerCase());
      if (obj != null){
         values = (String[])obj;
      }
      return values;
   }

   /**
    * get values of the attributes.
    * fall back like below.
    * ex. locale:ja-JP -> search:cn;lang-ja-JP,cn;lang-ja,cn
    * @param key
    * @param locale locale
    * @return values array
    */
   public String[] get(String key,Locale locale){
      // For key "cn" and locale ja_JP, this tries "cn;lang-ja-JP", then "cn;lang-ja", then "cn". A
      // locale without a country first tries "cn;lang-ja-".
      String name = key + ";lang-" + locale.getLanguage() + "-" + locale.getCountry();
      String value[] = get(name);
      if(value.length > 0){
         return value;
      }
      name = key + ";lang-" + locale.getLanguage();
      value = get(name);
      if(value.length > 0){
         return value;
      }
      name = key ;
      value = get(name);
      return value;
  }


	/**
	 * get the values. <br>
	 * if the attribute has several values,<br>
	 * the values are connected with commas(,).<br>
	 * <br>
	 * attrName: value1
	 * [,value2]
	 * ...
	 * @param key
	 * @return value string
	 */
	public String getString(String key){
		StringBuffer buff = new StringBuffer();
		String values[] = get(key);
		for (int i = 0;i < values.length; i++){
			// Values ["a","b"] give "a,b", and no values give "". Commas inside values are not
			// escaped.
			buff.append(values[i] + ",");
		}

		int last_separator = buff.length()-1;
		if(last_separator >= 0 && buff.substring(last_separator).equals(",")){
			return buff.substring(0,last_separator);
	}else{
			return buff.toString();
		}
	}

	/**
	 * get the values. <br>
	 * if the attribute has several values,<br>
	 * the values are connected with commas(,).<br>
	 * <br>
	 * attrName: value1
	 * [,value2]
	 * ...
	 * @param key
	 * @param locale locale
	 * @return value string
	 */
	public String getString(String key,Locale locale){
		String name = key + ";lang-" + locale.getLanguage() + "-" + locale.getCountry();
		String value = getString(name);
		log.debug(name + ": " + value);
		// A name whose joined value is empty (no values, or one empty value) falls through to the
		// next candidate.
		if(value.length() > 0){
			return value;
		}
		name = key + ";lang-" + locale.getLanguage();
		value = getString(name);
		log.debug(name + ": " + value);
		if(value.length() > 0){
			return value;
		}
		name = key;
		value = getString(name);
		log.debug(name + ": " + value);
		return value;
	}

   /**
    * get all attribute name keys.
    * @return attribute name keys.
    */
   public Enumeration keys(){
      return m_tbl.keys();
   }

   /**
	* add value to attribute.
	* if the attribute has several value, the value is added.
	* @param key attribute name.
	* @param value attribute value.
    */
   public void put(String key,String value){
      if (value == null){
         return;
      }
      // Each call copies the values into a new array one element longer. Duplicate values are
      // kept.
      String values[] = get(key);
      int newCount = values.length + 1;
      String newValues[] = new String[newCount];
      for (int i = 0;i < values.length; i++){
         newValues[i] = values[i];
      }
      newValues[newCount - 1] = value;
      // Removing first drops entries under any other casing, so the attribute ends up stored once,
      // under this casing.
      remove(key);
      m_tbl.put(key,newValues);
      m_tblLower.put(key.toLowerCase(),newValues);
   }

   /**
    * remove the attribute list data.
    * @param key the attribute name
    */
   public void remove(String key){
      if (key == null || key.equals("")){
         return;
      }
      // The keys are copied to an array so entries can be removed while iterating.
      Object names[] = m_tbl.keySet().toArray();
      for (int i = 0;i < names.length; i++){
         if (key.equalsIgnoreCase((String)names[i])){
            m_tbl.remove(names[i]);
         }
      }
      m_tblLower.remove(key.toLowerCase());
   }

   /**
    * @param in input stream
    * @throws IOException
    */
   public void load(InputStream in) throws IOException{
      // Uses the platform default charset; the other overload takes an explicit encoding.
      BufferedReader reader = new BufferedReader( new InputStreamReader(in));
      load(reader);
   }
   public void load(InputStream in,String enc) throws IOException{
      BufferedReader reader = new BufferedReader( new InputStreamReader(in,enc));
      load(reader);
   }

   /**
    * @param reader BufferdReader
    * @throws IOException
    * @return eofだったらfalse,空行だったらtrue
    */
   public boolean load(BufferedReader reader) throws IOException{
      String line;
	 // Reads one record. Attributes are cleared, but the DN is not, so a record without a dn line
	 // keeps the previous DN. Returns true at a blank line and false at end of stream, so repeated
	 // calls read successive records.
	 m_tbl.clear();
	 m_tblLower.clear();
      while(true){
         line = reader.readLine();
         if(line == null){
            return false;
         }
         if(line.length() == 0){
            return true;
         }
         if (line.charAt(0) == '#'){
            continue;
         }
         int index = line.indexOf(':');
         // A line with no colon, or starting with one, is rejected. For "cn:: x" the stored value
         // is ": x".
         if (index <= 0){
            throw new IOException("不正なLDIFです");
         }
         String name  = line.substring(0, index).trim();
         // Both sides are trimmed, so leading and trailing spaces in values are lost.
         String value = line.substring(index + 1).trim();

         // A later dn line replaces an earlier one.
         if (name.compareToIgnoreCase("dn") == 0){
            m_dn = value;
            continue;
         }
	   put(name,value);
      }
   }

   /**
    * LDIF形式データを出力します。
    * @param out
    * @param header ヘッダテキスト（空行除く）
    * @throws IOException
    */
   public void store(OutputStream out,String header)
      throws IOException {
	   store(new PrintWriter(out, true),header);
   }
   public void store(OutputStream out,String enc,String header)
      throws IOException {
	   store(new PrintWriter( new OutputStreamWriter(out, enc), true),header);
   }
   /**
    * Writes "#header", a timestamp comment, the dn and one line per value. The closing blank line
    * ends the record, as load expects.
    */
   public void store(PrintWriter writer,String header) throws IOException{
      Date now = new Date();
      writer.println("#" + header);
      writer.println("#" + now.toString());
	   writer.println("dn: " + m_dn);
	   Enumeration enumeration = keys();
	   while(enumeration.hasMoreElements()){
 		  String name = (String)enumeration.nextElement();
		  String values[] = get(name);
		  if(values == null) {
		  	writer.println(name + ": null");
		  } else {
			 for (int i = 0;i < values.length; i++){
				writer.println(name + ": " + values[i]);
			 }
		  }
	   }
	   writer.println();
   }

   /**
    * attribute valuesを出力します。
    * @param out PrintWriter
    */
   public void list(PrintWriter out) {
      try{
         store(out,"");
      }catch(Exception e){
         e.printStackTrace(System.out);
      }
   }
   public void list(PrintStream out) {
      try{
         store(new PrintWriter(out, true),"");
      }catch(Exception e){
         e.printStackTrace(System.out);
      }
   }

   /**
    * プロパティリストのエントリーを LDIFProperties に登録します。
    * @param props Properties
    */
   public void putAll(Properties props) {
      Enumeration enumeration = props.keys();
      while(enumeration.hasMoreElements()){
         String name = (String)enumeration.nextElement();
	      // Each Properties key adds one value and appends to any values already present under
	      // that name.
	      put(name,props.getProperty(name));
      }
   }

	public void putAll(LdifProperties ldif){
		Enumeration enumeration = ldif.keys();
		while(enumeration.hasMoreElements()){
			String name = (String)enumeration.nextElement();
			String value[] = ldif.get(name);
			for (int i = 0;i < value.length; i++){
				put(name,value[i]);
			}
		}
	}

   /**
    * プロパティリストが含まれる属性名キーのセットを返します。
    * @return Set keyset
    */
   public Set keySet() {
      return m_tbl.keySet();
   }

   /**
    * @return "[" + dn + "]" + "{" + "attrName=value " + "}"
    */
   public String toString(){
      StringBuffer buff = new StringBuffer();
      buff.append("[" + m_dn + "]");
      buff.append("{");
      String[] names = new String[m_tbl.size()];
      names = (String[])m_tbl.keySet().toArray(names);
      // Sorting makes the output independent of hashtable order.
      Arrays.sort(names);
      for(int i = 0;i < names.length;i++){
         buff.append(names[i] + "=" + getString(names[i]) + " ");
      }
      buff.append("}");
      return buff.toString();
   }
}
