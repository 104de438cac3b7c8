/*
 * Download folder on external storage, ending in a slash so file names can be appended directly.
 */
package com.dortedor.weightloss.sleeplearning.utils;

import android.os.Environment;

public interface Constatnts {
	String DIR = Environment.getExternalStorageDirectory() + "/SleepLearning/";
}
