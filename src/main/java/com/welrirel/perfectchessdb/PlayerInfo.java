/*
 * Plain holder for a player's name, rating and game count.
 */
package com.welrirel.perfectchessdb;

public class PlayerInfo {
  public short elo;
  public short games;
  public String name;
}
