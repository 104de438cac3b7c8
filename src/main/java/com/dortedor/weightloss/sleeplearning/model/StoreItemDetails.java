/*
 * Plain mutable record of one store table row, with its integer flags kept as ints.
 */
package com.dortedor.weightloss.sleeplearning.model;

public class StoreItemDetails {
	public int id;
	public String title;
	public String audioName;
	public String type;
	public String link;
	public String price;
	public int isPurchased;
	public int isDownloaded;
}
