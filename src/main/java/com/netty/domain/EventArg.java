/*
 * Bean for the event JSON. In the tests, value holds the event's arguments as JSON array text,
 * such as [1].
 */
package com.netty.domain;

/**
 * 事件参数，以JSON {"name":…,"value":…} 收发
 */
public class EventArg {
	private String name;
	private String value;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
