package JP.co.torvabex.ldap.coder;

/**
 * 
 * ユーザ属性のuserPasswordをパスワードとして判定するimplementation
 */
public class DummyEncoder implements Encoder {

	/**
	 * textの符号化文字列を返す
	 * 
	 * @param aText
	 *            符号化前文字列
	 * @return aTextの符号化文字列
	 */
	public String encode(String aText)
	{
		return aText;
		
	}

	/**
	 * textとpasswordが同じ符号化結果であるか判定する
	 * 
	 * @param aText
	 *            符号化前文字列
	 * @param aPassword
	 *            符号化済の検索対象属性値文字列(userPassword)
	 * @return falseの時はtextとpasswordは異なる
	 */
	public boolean equals(String aText, String aPassword)
	{
		// Stored values are plain text. A null aPassword throws NullPointerException, while a null
		// aText just returns false.
		return aPassword.equals(aText);
		
	}
	
}
