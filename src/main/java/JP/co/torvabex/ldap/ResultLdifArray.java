/*
 * Holds one page of LDAP entries from a search, with the paging numbers and the search parameters
 * that produced it, so the same search can be rerun for another page. Entries sit in an ordered
 * Vector. Callers fill it through the constructors or add, and read it back by index or as an
 * array. store writes the entries out as delimited text rows.
 */
package JP.co.torvabex.ldap;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ResultLdifArray
{
	/**
	 * Offset of this page's first entry within the full filtered result, as set by SearchHelper.
	 */
	private int startIndex = 0;
	/**
	 * Number of entries in the whole filtered result, not just the entries held here.
	 */
	private int total = 0;
	/**
	 * Page size; it is only stored and returned, and nothing in this class caps the Vector at it.
	 */
	private int maxCount = 20; 
	private Vector vec = new Vector();
	private String searchBase = ""; //検索Base DN
	private String searchText = ""; //検索文字列
	private int searchLevel; //SEARCH_SCOPE_ONELEVEL, SEARCH_SCOPE_SUBTREE
	
	public ResultLdifArray()
	{
	}

	public ResultLdifArray( int startIndex, int total, LdifProperties[] ldif )
	{
		this.startIndex = startIndex;
		this.total = total;
		for( int i = 0 ; i < ldif.length ; i++ )
		{
			vec.add( ldif[ i ] );
		}
		
	}

	public ResultLdifArray( int startIndex, int total, Vector vec )
	{
		this.startIndex = startIndex;
		this.total = total;
		for( int i = 0 ; i < vec.size() ; i++ )
		{
			// Each element is cast, so a non-LdifProperties element throws ClassCastException
			// partway through the copy.
			this.vec.add( (LdifProperties)vec.get( i ) );
		}
	}

	public void add( LdifProperties ldif )
	{
		vec.add( ldif );
	}
	
	public void setStartIndex( int startIndex )
	{
		this.startIndex = startIndex;
	}

	public void setTotal( int total )
	{
		this.total = total;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getTotal()
	{
		return total;
	}
	
	public int getMaxCount()
	{
		return maxCount;
	}

	public LdifProperties[] getAllElements()
	{
		LdifProperties[] ldif = new LdifProperties[ vec.size() ];
		return (LdifProperties[])vec.toArray( ldif );
	}
	
	public LdifProperties getElement( int i )
	{
		return (LdifProperties)vec.get( i );
	}
	
	public int length()
	{
		return vec.size();
	}

	public int size()
	{
		return vec.size();
	}

	public void remove( int i )
	{
		vec.remove( i );
	}
	
	public void clear()
	{
		vec.clear();
	}
	
	public boolean contains( LdifProperties ldif )
	{
		return vec.contains( ldif );
	}
	
	public String getSearchBase()
	{
		return searchBase;
	}

	public int getSearchLevel()
	{
		return searchLevel;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchBase( String base )
	{
		searchBase = base;
	}

	public void setSearchLevel( int level )
	{
		searchLevel = level;
	}

	public void setSearchText( String text )
	{
		searchText = text;
	}

	public void setMaxCount( int count )
	{
		maxCount = count;
	}

	/**
	 * ResultLdifArrayをoutに出力する。
	 * @param out outへの出力ストリーム
	 * @param charset 文字セット
	 * @param attrs 出力属性配列
	 * @param separator 区切り文字列
	 * @throws UnsupportedEncodingException
	 */
	  public void store(OutputStream out, String charset, String[] attrs, String separator ) throws UnsupportedEncodingException {	   	
		  // The writer is flushed after each row but never closed, so out stays open for the
		  // caller; an unknown charset throws before anything is written.
		  PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset));
		  for ( int i = 0 ; i < size() ; i++ ) {
	        	LdifProperties ldif = getElement( i );
	        	for ( int j = 0 ; j < attrs.length ; j++ ) {
	        		// Every value is followed by separator, so each row ends with one; with attrs
	        		// {"cn","mail"} and "," a row reads value,value, and then a newline.
	        		writer.print( ldif.getString( attrs[ j ] ) + separator );
	        	}
	        	writer.println();
	        	writer.flush();
	      }
	  }
}
