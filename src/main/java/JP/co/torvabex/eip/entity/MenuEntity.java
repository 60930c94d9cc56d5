package JP.co.torvabex.eip.entity;

import java.util.regex.Pattern;

/**
 * Value holder for one menu row. It only stores what callers set; the ITEM_TYPE constants are not
 * enforced by setItemType.
 */
public class MenuEntity {
	private int level;
	private int itemType;
	public static final int ITEM_TYPE_SYS = 0;
	public static final int ITEM_TYPE_WU = 1;
	
	private String dN;
	private String iD;
	private String name;
	private String menuType;
	private String windowType;
	private String labeledURI;
	private String aclDN;
	private boolean available;
	private int childlen;
	/**
	 * @return Returns the level.
	 */
	public int getLevel() {
		return this.level;
	}
	/**
	 * @param level The level to set.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	/**
	 * @return Returns the itemType.
	 */
	public int getItemType() {
		return this.itemType;
	}
	/**
	 * @param itemType The itemType to set.
	 */
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	/**
	 * @return Returns the dN.
	 */
	public String getDN() {
		return this.dN;
	}
	/**
	 * @param dn The dN to set.
	 */
	public void setDN(String dn) {
		this.dN = dn;
	}
	/**
	 * @return Returns the iD.
	 */
	public String getID() {
		return this.iD;
	}
	/**
	 * @param id The iD to set.
	 */
	public void setID(String id) {
		this.iD = id;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the menuType.
	 */
	public String getMenuType() {
		return this.menuType;
	}
	/**
	 * @param menuType The menuType to set.
	 */
	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}
	/**
	 * @return Returns the windowType.
	 */
	public String getWindowType() {
		return this.windowType;
	}
	/**
	 * @param windowType The windowType to set.
	 */
	public void setWindowType(String windowType) {
		this.windowType = windowType;
	}
	/**
	 * @return Returns the labeledURI.
	 */
	public String getLabeledURI() {
		return this.labeledURI;
	}
	/**
	 * @param labeledURI The labeledURI to set.
	 */
	public void setLabeledURI(String labeledURI) {
		this.labeledURI = labeledURI;
	}
	/**
	 * @return Returns the aclDN.
	 */
	public String getAclDN() {
		return this.aclDN;
	}
	/**
	 * @param aclDN The aclDN to set.
	 */
	public void setAclDN(String aclDN) {
		this.aclDN = aclDN;
	}
	
	/**
	 * @return Returns the available.
	 */
	public boolean isAvailable() {
		return this.available;
	}
	/**
	 * @param available The available to set.
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}
	/**
	 * @return Returns the childlen.
	 */
	public int getChildlen() {
		return this.childlen;
	}
	/**
	 * @param childlen The childlen to set.
	 */
	public void setChildlen(int childlen) {
		this.childlen = childlen;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Output format is "level, itemType, childlen, (id)name - available menuType", for example
		// "1, 0, 3, (m01)Top - true SHOW".
		StringBuffer buff = new StringBuffer();
		buff.append(String.valueOf(this.level))
			.append(", ")
			.append(this.itemType)
			.append(", ")
			.append(this.childlen)
			.append(", (")
			.append(this.iD)
			.append(")")
			.append(this.name)
			.append(" - ")
			.append(this.available)
			.append(" ")
			.append(this.menuType);
		return buff.toString();
	}

	/**
	 * This is a case-insensitive prefix test, so "acl" and "ACL_EXT" both match. A null menuType
	 * makes Pattern.matcher throw NullPointerException. The same holds for the SHOW and HIDDEN
	 * checks below.
	 */
	public boolean isMenuTypeACL() {
		Pattern p = Pattern.compile("ACL.*", Pattern.CASE_INSENSITIVE);
		return p.matcher(this.getMenuType()).matches();
	}
	
	public boolean isMenuTypeShow() {
		Pattern p = Pattern.compile("SHOW.*", Pattern.CASE_INSENSITIVE);
		return p.matcher(this.getMenuType()).matches();
	}
	
	public boolean isMenuTypeHidden() {
		Pattern p = Pattern.compile("HIDDEN.*", Pattern.CASE_INSENSITIVE);
		return p.matcher(this.getMenuType()).matches();
	}
}
