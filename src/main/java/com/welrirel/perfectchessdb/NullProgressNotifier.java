/*
 * Progress notifier that ignores every report and always returns false.
 */
package com.welrirel.perfectchessdb;

public class NullProgressNotifier implements IProgressNotifier {
  @Override
  public boolean madeProgress(int units) {
    return false;
  }
}
