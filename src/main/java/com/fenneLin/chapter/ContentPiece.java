/*
 * A text piece with type, enabled flag and level, stamped with a serial from a shared counter, and
 * optional ContentMeta filled by setField codes or merged from another piece.
 */
package com.fenneLin.chapter;

public class ContentPiece {
    /**
     * Shared by all instances and not synchronized.
     */
    private static long counter = 0;
    public long serial;
    public String text;
	public byte type;
    public boolean enabled;
    public ContentMeta meta;
    public byte level;

    public ContentPiece() {
        serial = nextSerial();
        text = null;
        meta = null;
        type = 0;
        enabled = false;
        level = 0;
    }

    public ContentPiece(String text, byte type, boolean enabled) {
        serial = nextSerial();
        this.text = text;
        this.meta = null;
        this.type = type;
        this.enabled = enabled;
        this.level = 0;
    }

	// Advances the counter and returns its new value.
	 private static long nextSerial() {
		// At Long.MAX_VALUE it wraps to 0, so serials begin at 1 and repeat only after a wrap.
		return counter = counter < Long.MAX_VALUE ? counter + 1 : 0;
	}

	/**
	 * Codes 10, 15, 37 and 38 set title, cover, author or add a tag; other codes are ignored but
	 * still create the meta.
	 */
	public void setField(byte field, Object f) {
		if (meta == null) {
			meta = new ContentMeta();
		}
		switch (field) {
		case 10:
			meta.setTitle((String) f);
			break;
		case 15:
			meta.setCover((String) f);
			break;
		case 37:
			meta.setAuthor((String) f);
			break;
		case 38:
			meta.addTag((String) f);
			break;
		}
	}
    
    /**
     * Fills only fields still null here, so existing values win, and appends all of the other
     * piece's tags.
     */
    public void mergeFrom(ContentPiece aPiece) {
        if (meta == null) {
            meta = new ContentMeta();
        }
        if (aPiece.meta != null) {
            if (meta.cover == null) {
                meta.cover = aPiece.meta.cover;
            }
            if (meta.author == null) {
                meta.author = aPiece.meta.author;
            }
            if (meta.title == null) {
                meta.title = aPiece.meta.title;
            }
            meta.tags.addAll(aPiece.meta.tags);
        }
    }
}
