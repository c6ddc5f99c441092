/*
 * Declares no members; all behavior is inherited unchanged from AmazonActivity.
 */
package com.alradex.walkingdead200;

import com.alradex.telltale.AmazonActivity;

public class WDActivity extends AmazonActivity {
    
}
