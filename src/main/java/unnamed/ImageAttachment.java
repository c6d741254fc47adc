/*
 * Holds raw image bytes with optional descriptive strings and turns them into an LCDUI Image on
 * demand, caching the result.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageAttachment {

    public byte[] imageData;
    public String name;
    public String label;
    public String description;
    public String status;
    public int type = 0;
    public String fileName;
    private Image cachedImage;

    public ImageAttachment(String name, int type, byte[] image, String label) {
        this.name = name;
        this.type = type;
        this.imageData = image;
        this.label = label;
        status = "not available";
        description = "not available";
    }

    /**
     * Keeps only the byte array; id, offset and len are not stored, so getImage decodes the whole
     * array.
     */
    public ImageAttachment(int id, byte[] image, int offset, int len) {
        this.imageData = image;
    }

    public ImageAttachment(String type, String extension, String description, byte[] image, String label) {
        this.description = description;
        this.imageData = image;
        this.label = label;
    }

    /**
     * Decodes once; later calls return the cached Image even if imageData has since been replaced.
     */
    public final Image getImage() {
        if (cachedImage == null) {
            cachedImage = Image.createImage(imageData, 0, imageData.length);
        }
        return cachedImage;
    }
}
