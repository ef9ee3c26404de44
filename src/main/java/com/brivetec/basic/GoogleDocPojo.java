/*
 * Plain holder for a document's id, title, type and src, filled by the three-argument constructor
 * or the setters; the id is set only through its setter, and pojoID is a public field without
 * accessors.
 */
package com.brivetec.basic;

public class GoogleDocPojo {
	
	protected String dococumentId;
	protected String title;
	protected String type;
	protected String src;
	public int pojoID;
	
	
	public GoogleDocPojo(){
		
	}
	
	public GoogleDocPojo(String t, String ty, String src) {
		this.title = t;
		this.type = ty;
		this.src = src;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}

	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setDococumentId(String dococumentId) {
		this.dococumentId = dococumentId;
	}
	
	public String getDococumentId() {
		return dococumentId;
	}
	
	
	public String getSrc() {
		return src;
	}
	
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
}
