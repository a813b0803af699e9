/*
 * Describes one product of a line, linked to it by productLineId, and inherits its image addresses
 * from ImageDto.
 */
package it.bridavel.android.bridavel.dto;

/**
 * Prodotto di una linea.
 */
public class Product extends ImageDto {

	private static final long serialVersionUID = 1L;

	private int productLineId;
	private String productName;
	private String productTitle;
	private String productDescriptionDetail;
	private boolean active;

	public int getProductLineId() {
		return productLineId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public String getProductDescriptionDetail() {
		return productDescriptionDetail;
	}

	/**
	 * AbstractServices.getActivateObjectList reads this method by name through reflection and
	 * keeps the product only when it returns true.
	 */
	public boolean isActive() {
		return active;
	}
}
