/*
 * Describes a treatment with id, parent id, title, description and type, and inherits its images
 * from ImageDto. The id, parentId, title and activated fields can be set.
 */
package it.bridavel.android.bridavel.dto;

/**
 * Trattamento (linea di prodotti).
 */
public class Treatment extends ImageDto {

	private static final long serialVersionUID = 1L;

	private int id;
	private int parentId;
	private String title;
	private String description;
	private String tipo;
	/**
	 * activated is an int kept apart from the boolean active; isActive reads only active and never
	 * activated.
	 */
	private int activated;
	private boolean active;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getTipo() {
		return tipo;
	}

	public void setActivated(int activated) {
		this.activated = activated;
	}

	public boolean isActive() {
		return active;
	}
}
