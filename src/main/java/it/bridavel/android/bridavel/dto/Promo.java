/*
 * Describes one promotion with a title, banner, detail image and detail page, plus an action and a
 * value; only bannerImage and imageDetail can be replaced after construction.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Promozione, con le immagini risolte da ImagePromoServices.
 */
public class Promo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int promotionId;
	private String title;
	private String basePath;
	private String bannerImage;
	private String imageDetail;
	private String urlDetail;
	private String action;
	/**
	 * Nothing in this class interprets action and value; they are passed on as plain strings, as
	 * in BannerPromotion.
	 */
	private String value;
	private boolean active;

	public int getPromotionId() {
		return promotionId;
	}

	public String getTitle() {
		return title;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	/**
	 * These two setters are the only way to change a Promo, so its image addresses can be swapped
	 * in place while the rest stays as built.
	 */
	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}

	public String getImageDetail() {
		return imageDetail;
	}

	public void setImageDetail(String imageDetail) {
		this.imageDetail = imageDetail;
	}

	public String getUrlDetail() {
		return urlDetail;
	}

	public String getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public boolean isActive() {
		return active;
	}
}
