/*
 * Lets a component ask its container to hide toolbars.
 */
package com.belnelia.browser.ui.activities;

public interface IToolbarsContainer {
  void hideToolbars();
}
