package com.dalvavan.musicplayer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs StateTest, the JUnit 3 test of Logic that lives in the main code, in the test phase.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses(StateTest.class)
public class StateSuiteTest {
}
