/*
 * Adds nothing; all behavior comes from PayActivity.
 */
package com.fenrator.client;

public class TestActivity extends PayActivity{

}
