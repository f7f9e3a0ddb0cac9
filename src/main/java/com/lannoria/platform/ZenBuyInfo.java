/*
 * Mutable holder for a purchase: count, product id and name, a description and two float prices,
 * each with a getter and setter. Nothing is checked, so unset fields read as 0, 0.0f or null.
 * Float prices cannot hold every decimal amount exactly; 0.1, for example, is stored as an
 * approximation.
 */
package com.lannoria.platform;

/**
 * 游戏通过 pay(ZenBuyInfo, listener) 传入的购买信息
 */
public class ZenBuyInfo {
	private int count;
	private int productId;
	private String productName;
	private String payDescription;
	private float productOrginalPrice;
	private float productPrice;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setPayDescription(String payDescription) {
		this.payDescription = payDescription;
	}

	public float getProductOrginalPrice() {
		return productOrginalPrice;
	}

	public void setProductOrginalPrice(float productOrginalPrice) {
		this.productOrginalPrice = productOrginalPrice;
	}

	public float getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(float productPrice) {
		this.productPrice = productPrice;
	}
}
