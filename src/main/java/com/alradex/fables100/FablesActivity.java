/*
 * Adds no members, so every behavior comes from AmazonActivity unchanged.
 */
package com.alradex.fables100;

import com.alradex.telltale.AmazonActivity;

public class FablesActivity extends AmazonActivity {

    
}
