/*
 * Reuses GoogleActivity unchanged under this package's own class name.
 */
package com.alradex.fables100;

import com.alradex.telltale.GoogleActivity;

public class FablesActivityGoogle extends GoogleActivity {
}
