/*
 * Hashes a password with SHA-256 and Base64-encodes the 32-byte digest into a 44-character string.
 * equals hashes the candidate the same way and compares it with the stored value.
 */
package JP.co.torvabex.ldap.coder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * 
 * ユーザ属性のuserPasswordをパスワードとして判定するimplementation
 */
public class SHA256Encoder implements Encoder {
	/* Logger */
	private static Logger logger = Logger.getLogger( SHA256Encoder.class );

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
			MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
			// The bytes come from the platform default charset, which has to match the one in use
			// when the stored value was made.
			byte[] pre = aText.getBytes();
			sha256.update( pre );
			byte[] hash = sha256.digest();
			Base64.Encoder encoder = Base64.getEncoder();
			pwd = new String( encoder.encode( hash ) );
		}
		//	SHA-256 に対する例外をキャッチ
		catch( NoSuchAlgorithmException e )
		{
			logger.error( e.toString(), e);
			pwd=e.toString();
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
		// This is a plain string comparison, so the stored value must be the bare Base64 digest
		// with no scheme prefix.
		return aPassword.equals( encode( aText ) );
	}
	
}
