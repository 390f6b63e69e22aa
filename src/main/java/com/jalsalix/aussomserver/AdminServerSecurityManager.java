/*
 * Starts from the base security manager's settings, then sets nine view properties to false in the
 * inherited props map.
 */
package com.jalsalix.aussomserver;

import com.aussom.SecurityManagerImpl;

public class AdminServerSecurityManager extends SecurityManagerImpl {
	public AdminServerSecurityManager() {
		super();
		// Placed after super() so these false values replace any defaults the base constructor
		// stored under the same keys.
		this.props.put("os.info.view", false);
		this.props.put("java.info.view", false);
		this.props.put("java.home.view", false);
		this.props.put("java.classpath.view", false);
		this.props.put("aussom.info.view", false);
		this.props.put("aussom.path.view", false);
		this.props.put("current.path.view", false);
		this.props.put("home.path.view", false);
		this.props.put("user.name.view", false);
	}
}
