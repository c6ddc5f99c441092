package com.alradex.telltale;

/**
 * The game activity of the other store's build. No store service is part of this build, so it is
 * GoogleActivity unchanged.
 */
public class AmazonActivity extends GoogleActivity {
}
