package com.mibetro.entities;

public class NamedEntity {
	protected String name = null; //名称
	protected String address = null; //ip
	protected String code = null; //编码
	protected String type = null; //类型
	
	public String getName(){
		return name;
	}
}
