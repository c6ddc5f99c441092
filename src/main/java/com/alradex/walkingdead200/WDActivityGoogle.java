/*
 * Declares no members; all behavior is inherited unchanged from GoogleActivity.
 */
package com.alradex.walkingdead200;

import com.alradex.telltale.GoogleActivity;

public class WDActivityGoogle extends GoogleActivity {
    
}
