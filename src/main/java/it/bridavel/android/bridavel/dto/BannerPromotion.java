/*
 * Carries the promotion banner shown on the home screen; bannerImage is the only field with a
 * setter, and the others are read-only.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Banner della promozione attiva mostrato in home.
 */
public class BannerPromotion implements Serializable {

	private static final long serialVersionUID = 1L;

	private int promotionId;
	private String bannerImage;
	private String basePath;
	private String action;
	private String value;

	public int getPromotionId() {
		return promotionId;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	/**
	 * This is the only setter, so bannerImage is the one field callers can replace after the
	 * object is built.
	 */
	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}
}
