/*
 * Describes one test result with id, parent id, title, description, type and value. It adds its
 * own survey image to the three image addresses inherited from ImageDto.
 */
package it.bridavel.android.bridavel.dto;

/**
 * Risultato di un test.
 */
public class SurveyTest extends ImageDto {

	private static final long serialVersionUID = 1L;

	private int id;
	private int parentId;
	private String title;
	private String description;
	/**
	 * This is separate from the inherited urlImage, so a result can carry a survey image and a
	 * main image at once.
	 */
	private String urlImageSurvey;
	private String type;
	private String value;

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrlImageSurvey() {
		return urlImageSurvey;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
