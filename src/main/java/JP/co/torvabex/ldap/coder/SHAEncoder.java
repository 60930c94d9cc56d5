/*
 * Uses the same scheme as SHA256Encoder but with the SHA-1 digest. "SHA" names SHA-1 in the
 * standard Java providers, and its 20 bytes Base64-encode to 28 characters.
 */
package JP.co.torvabex.ldap.coder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

/**
 * 
 * ユーザ属性のuserPasswordをパスワードとして判定するimplementation
 */
public class SHAEncoder implements Encoder {

	/**
	 * textの符号化文字列を返す
	 * 
	 * @param aText
	 *            符号化前文字列
	 * @return aTextの符号化文字列
	 */
	public String encode( String aText ){
		String pwd = aText;
		try
		{
			MessageDigest sha = MessageDigest.getInstance( "SHA" );
			// The bytes come from the platform default charset, so hashes only match under the
			// same default.
			byte[] pre = aText.getBytes();
			sha.update( pre );
			byte[] hash = sha.digest();
			Base64.Encoder encoder = Base64.getEncoder();
			pwd = new String( encoder.encode( hash ) );
		}
		//	SHA に対する例外をキャッチ
		catch( NoSuchAlgorithmException e )
		{
		}
		return pwd;
		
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
	public boolean equals( String aText, String aPassword )
	{
		// Matches only when aPassword is exactly the Base64 digest of aText.
		return aPassword.equals( encode( aText ) );
	}
	
}
