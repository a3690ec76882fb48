/*
 * Holds one ECO code and opening name, both starting empty so load can append characters to them.
 */
package com.welrirel.perfectchessdb.eco;

public class EcoOpening
{
	public String	code	= "";

	public String	name	= "";

	public EcoOpening()
	{
	}
}
