/*
 * Defines a public class that currently has no fields or methods.
 */
package com.pritedex.locator.sharetools;

public class ShareHub {
	
}
