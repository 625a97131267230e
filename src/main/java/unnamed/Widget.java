/*
 * Describes one on-screen element: its position, size, text, images, font, alignment, clipping,
 * animation and the action it triggers. parseAttributes fills the fields from a string of
 * name="value" pairs. It sends each lower-cased name, most of which also have a short alias, to a
 * field or to helpers that turn alignment, font and action names into numbers. Image URLs put the
 * widget into a loading state, and onImageLoaded steps that state as the main and selected images
 * arrive, sometimes taking the widget's size from the image. isActionable combines the action code
 * and the hidden flag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Widget {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public String elementId;
    public String nameInForm;
    public boolean positionFixed;
    public String text;
    public String imageUrl;
    public boolean imageCaching;
    public Image image;
    public String selectedImageUrl;
    public Image selectedImage;
    /**
     * Code chosen by setActionType from the actiontype or at attribute. 0 means no action and is
     * also the default.
     */
    public int actionType;
    public String actionParam;
    public String value;
    public String href;
    public String refItem;
    public int relativeY;
    public Font font;
    /**
     * Parsed as hexadecimal after the attribute's first character is dropped.
     */
    public int color;
    public boolean store;
    public String label;
    public boolean hidden;
    public String onFocus;
    /**
     * Set at declaration rather than in the constructor, and stays empty until a title attribute
     * is given.
     */
    public String title = "";
    public boolean clipped;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean transparent;
    public boolean fixedSize;
    /**
     * Codes set by setHAlign and setVAlign. The constructor starts them at 1 and 4, the same
     * values that LEFT and TOP produce.
     */
    public int hAlign;
    public int vAlign;
    public byte[] data;
    public Vector items;
    /**
     * Starts at 0. It becomes 1 after imgurl and 5 after onselectedimageurl. onImageLoaded moves 1
     * or 5 to 2 when only a main image is expected, or to 3 and then 4 when a selected image
     * follows.
     */
    public int loadState;
    public boolean animated;
    /**
     * Set only from isloadanimationwhennothiddenonly, and true only when its value is exactly "1".
     */
    public boolean loadAnimationWhenNotHidden = false;
    public String groupId;
    /**
     * animUrls and animImages are created together with equal length, and each image slot starts
     * as null.
     */
    public String[] animUrls;
    public Image[] animImages;
    public AnimFrame[] animFrames;
    public boolean loaded;
    /**
     * Starts as the first animation frame's duration when an animation attribute is parsed.
     */
    public int frameDelay;
    public int frameIndex;
    /**
     * True only when translate or tr is exactly "1".
     */
    public boolean translatable;

    /**
     * Returns false for hidden widgets, for no action, and for the codes produced by HIDDEN,
     * POLLING, REFRESH, RECT and MENUITEM. Every other code counts as actionable, such as 1 from
     * HTTPGET, 12 from BACK and 23 from HANDLER.
     */
    public final boolean isActionable() {
        if(this.actionType != 11 && this.actionType != 14 && this.actionType != 13 && this.actionType != 21 && this.actionType != 22 && !this.hidden) {
            if(this.actionType != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every string field starts as "" rather than null, which onImageLoaded depends on when it
     * calls compareTo on selectedImageUrl. The font starts as the small, plain system font, which
     * applyFontAttribute then edits one aspect at a time.
     */
    public Widget() {
        this.posX = 0;
        this.posY = 0;
        this.width = 0;
        this.height = 0;
        this.elementId = "";
        this.nameInForm = "";
        this.positionFixed = false;
        this.text = "";
        this.imageUrl = "";
        this.store = false;
        this.clipped = false;
        this.image = null;
        this.selectedImageUrl = "";
        this.selectedImage = null;
        this.actionType = 0;
        this.actionParam = "";
        this.loadState = 0;
        this.fixedSize = false;
        this.loadAnimationWhenNotHidden = false;
        this.transparent = false;
        this.value = "";
        this.href = "";
        this.refItem = "";
        this.relativeY = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.color = 0;
        this.label = "";
        this.hidden = false;
        this.onFocus = "";
        this.items = new Vector();
        this.animated = false;
        this.imageCaching = false;
        // Group used when no groupid attribute is given.
        this.groupId = "Default";
        this.animUrls = null;
        this.animImages = null;
        this.animFrames = null;
        this.loaded = false;
        this.frameDelay = 0;
        this.frameIndex = 0;
        this.vAlign = 4;
        this.hAlign = 1;
    }

    /**
     * Matches are exact and case-sensitive. Any other name leaves hAlign unchanged, so "center"
     * has no effect.
     */
    private void setHAlign(String name) {
        if(name.compareTo("CENTER") == 0) {
            this.hAlign = 2;
        } else if(name.compareTo("LEFT") == 0) {
            this.hAlign = 1;
        } else if(name.compareTo("RIGHT") == 0) {
            this.hAlign = 3;
        }

    }

    /**
     * TOP, MIDDLE and BOTTOM give 4, 8 and 12. Unknown or lower-case names leave vAlign as it was.
     */
    private void setVAlign(String name) {
        if(name.compareTo("TOP") == 0) {
            this.vAlign = 4;
        } else if(name.compareTo("MIDDLE") == 0) {
            this.vAlign = 8;
        } else if(name.compareTo("BOTTOM") == 0) {
            this.vAlign = 12;
        }

    }

    /**
     * Each call changes one aspect of the current font. Face and size names replace that part,
     * while STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED add their bit to the existing style, and
     * STYLE_PLAIN clears all style bits. Applying STYLE_BOLD and then STYLE_ITALIC through two
     * fontstyle attributes therefore gives a bold italic font.
     */
    private void applyFontAttribute(String name) {
        if(name.compareTo("FACE_SYSTEM") == 0) {
            this.font = Font.getFont(Font.FACE_SYSTEM, this.font.getStyle(), this.font.getSize());
        } else if(name.compareTo("FACE_MONOSPACE") == 0) {
            this.font = Font.getFont(Font.FACE_MONOSPACE, this.font.getStyle(), this.font.getSize());
        } else if(name.compareTo("FACE_PROPORTIONAL") == 0) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, this.font.getStyle(), this.font.getSize());
        } else if(name.compareTo("STYLE_UNDERLINED") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_UNDERLINED, this.font.getSize());
        } else if(name.compareTo("STYLE_PLAIN") == 0) {
            this.font = Font.getFont(this.font.getFace(), Font.STYLE_PLAIN, this.font.getSize());
        } else if(name.compareTo("STYLE_ITALIC") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_ITALIC, this.font.getSize());
        } else if(name.compareTo("STYLE_BOLD") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_BOLD, this.font.getSize());
        } else if(name.compareTo("SIZE_SMALL") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle(), Font.SIZE_SMALL);
        } else if(name.compareTo("SIZE_MEDIUM") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle(), Font.SIZE_MEDIUM);
        } else if(name.compareTo("SIZE_LARGE") == 0) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle(), Font.SIZE_LARGE);
        }

    }

    /**
     * The name is upper-cased first, so "httpget", "HttpGet" and "g" all give 1. A name that
     * matches nothing leaves the previous code in place.
     */
    private void setActionType(String name) {
        name = name.toUpperCase();
        if(name.compareTo("NOACTION") == 0) {
            this.actionType = 0;
        } else if(name.compareTo("HTTPGET") != 0 && name.compareTo("G") != 0) {
            if(name.compareTo("HTTPPOST") == 0) {
                this.actionType = 2;
            } else if(name.compareTo("TEXTBOX") == 0) {
                this.actionType = 4;
            } else if(name.compareTo("SELECT_LIST_BOX") == 0) {
                this.actionType = 5;
            } else if(name.compareTo("CAMERA") == 0) {
                this.actionType = 6;
            } else if(name.compareTo("PASSWORD") == 0) {
                this.actionType = 7;
            } else if(name.compareTo("RADIO") == 0) {
                this.actionType = 8;
            } else if(name.compareTo("CHECKBOX") == 0) {
                // A checkbox gets value "0" here; a value attribute later in the same string
                // replaces it.
                this.actionType = 9;
                this.value = "0";
            } else if(name.compareTo("PHOTOUPLOAD") == 0) {
                this.actionType = 10;
            } else if(name.compareTo("HIDDEN") == 0) {
                this.actionType = 11;
            } else if(name.compareTo("BACK") == 0) {
                this.actionType = 12;
            } else if(name.compareTo("POLLING") == 0) {
                this.actionType = 13;
            } else if(name.compareTo("REFRESH") == 0) {
                this.actionType = 14;
            } else if(name.compareTo("EMAILADDR") == 0) {
                this.actionType = 16;
            } else if(name.compareTo("NUMERIC") == 0) {
                this.actionType = 17;
            } else if(name.compareTo("NON_PREDICTIVE") == 0) {
                this.actionType = 18;
            } else if(name.compareTo("REDIRECT") == 0) {
                this.actionType = 15;
            } else if(name.compareTo("SMS") == 0) {
                this.actionType = 19;
            } else if(name.compareTo("JUMPTOITEM") == 0) {
                this.actionType = 20;
            } else if(name.compareTo("MENUITEM") == 0) {
                this.actionType = 22;
            } else if(name.compareTo("RECT") == 0) {
                this.actionType = 21;
            } else if(name.compareTo("HANDLER") == 0) {
                this.actionType = 23;
            }

        } else {
            this.actionType = 1;
        }
    }

    /**
     * Applies each name="value" pair in order and returns this, so it can follow the constructor
     * directly. Later pairs overwrite earlier ones, side effects included. imgurl, img and txt all
     * set fixedSize, so imgurl="a" fs="0" ends with fixedSize false, while fs="0" imgurl="a" ends
     * with it true. Numeric attributes use Integer.parseInt, and a NumberFormatException from a
     * bad number reaches the caller after the earlier pairs have already been applied.
     */
    public final Widget parseAttributes(String attributes) {
        // Scanning starts at index 1, so the character at index 0 is never part of a name. For the
        // text W x="5" id="ok", the first name is " x", which is trimmed to "x".
        int pos = 1;
        int eq = 0;

        while(pos != -1 && (eq = attributes.indexOf('=', pos)) != -1) {
            String name = attributes.substring(pos, eq).trim();
            // Keys are matched in lower case, so X and x are the same attribute, while values keep
            // their case.
            String key = name.toLowerCase();
            int valueStart;
            // The value starts just after the first double quote that follows the '='.
            pos = valueStart = attributes.indexOf('"', eq) + 1;

            String attrValue;
            while(true) {
                pos = attributes.indexOf('"', pos);
                // a quote preceded by a backslash belongs to the value
                if(attributes.charAt(pos - 1) == '\\') {
                    ++pos;
                    continue;
                }

                attrValue = attributes.substring(valueStart, pos);
                // The next pair begins at the first space after the closing quote, so spaces
                // inside the value don't split it. If no space is left, pos becomes -1 and the
                // outer loop stops after this pair. In the example above, pos moves to the space
                // before id, and after "ok" no space remains.
                pos = attributes.indexOf(' ', pos);

                // Each \" in the value becomes a plain quote, so say \"hi\" becomes say "hi".
                while(attrValue.indexOf("\\\"") != -1) {
                    attrValue = new StringBuffer().append(attrValue.substring(0, attrValue.indexOf("\\\""))).append("\"").append(attrValue.substring(attrValue.indexOf("\\\"") + 2)).toString();
                }

                int backslash = 0;
                // Collapses each doubled backslash to one. Stepping past the inserted backslash
                // keeps it from pairing with the next one, so four backslashes become two rather
                // than one.
                while((backslash = attrValue.indexOf("\\\\", backslash)) != -1) {
                    attrValue = new StringBuffer().append(attrValue.substring(0, backslash)).append("\\").append(attrValue.substring(backslash + 2)).toString();
                    ++backslash;
                }

                // Unknown keys fail every test below and are ignored.
                if(key.compareTo("x") == 0) {
                    this.posX = Integer.parseInt(attrValue);
                } else if(key.compareTo("y") == 0) {
                    this.posY = Integer.parseInt(attrValue);
                } else if(key.compareTo("width") != 0 && key.compareTo("w") != 0) {
                    if(key.compareTo("height") != 0 && key.compareTo("h") != 0) {
                        if(key.compareTo("id") == 0) {
                            this.elementId = attrValue;
                        } else if(key.compareTo("title") == 0) {
                            this.title = attrValue;
                        } else if(key.compareTo("onfocus") != 0 && key.compareTo("of") != 0) {
                            if(key.compareTo("nameinform") != 0 && key.compareTo("nf") != 0) {
                                if(key.compareTo("positionfixed") != 0 && key.compareTo("pf") != 0) {
                                    // This flag and the flags below become true only for the exact
                                    // value "1", so "true" or "yes" give false.
                                    if(key.compareTo("isclip") != 0 && key.compareTo("ic") != 0) {
                                        if(key.compareTo("clipx") == 0) {
                                            this.clipX = Integer.parseInt(attrValue);
                                        } else if(key.compareTo("clipy") == 0) {
                                            this.clipY = Integer.parseInt(attrValue);
                                        } else if(key.compareTo("clipw") == 0) {
                                            this.clipWidth = Integer.parseInt(attrValue);
                                        } else if(key.compareTo("cliph") == 0) {
                                            this.clipHeight = Integer.parseInt(attrValue);
                                        } else if(key.compareTo("isloadanimationwhennothiddenonly") == 0) {
                                            if(attrValue.compareTo("1") == 0) {
                                                this.loadAnimationWhenNotHidden = true;
                                            } else {
                                                this.loadAnimationWhenNotHidden = false;
                                            }
                                        } else if(key.compareTo("ishidden") != 0 && key.compareTo("ih") != 0) {
                                            if(key.compareTo("color") != 0 && key.compareTo("c") != 0) {
                                                if(key.compareTo("txt") == 0) {
                                                    this.text = attrValue;
                                                    // txt clears fixedSize. An image loaded later would
                                                    // then set width and height, unless fixedSize is set
                                                    // again after it.
                                                    this.fixedSize = false;
                                                } else if(key.compareTo("imgurl") != 0 && key.compareTo("i") != 0) {
                                                    if(key.compareTo("tran") != 0 && key.compareTo("t") != 0) {
                                                        if(key.compareTo("isimagecachingpreferred") != 0 && key.compareTo("ca") != 0) {
                                                            if(key.compareTo("store") == 0) {
                                                                if(attrValue.compareTo("1") == 0) {
                                                                    this.store = true;
                                                                } else {
                                                                    this.store = false;
                                                                }
                                                            } else if(key.compareTo("img") == 0) {
                                                                // The attribute text is converted with the platform
                                                                // default charset and decoded directly as image
                                                                // data, so no loading state is entered for it.
                                                                byte[] imageData = attrValue.getBytes();
                                                                this.image = Image.createImage(imageData, 0, imageData.length);
                                                                this.fixedSize = true;
                                                            } else if(key.compareTo("isfixedsize") != 0 && key.compareTo("fs") != 0) {
                                                                if(key.compareTo("onselectedimageurl") != 0 && key.compareTo("os") != 0) {
                                                                    if(key.compareTo("onselectedimg") == 0) {
                                                                        byte[] imageData = attrValue.getBytes();
                                                                        this.selectedImage = Image.createImage(imageData, 0, imageData.length);
                                                                    } else if(key.compareTo("actiontype") != 0 && key.compareTo("at") != 0) {
                                                                        if(key.compareTo("actionpara") != 0 && key.compareTo("ap") != 0) {
                                                                            if(key.compareTo("fontstyle") == 0) {
                                                                                this.applyFontAttribute(attrValue);
                                                                            } else if(key.compareTo("value") != 0 && key.compareTo("v") != 0) {
                                                                                if(key.compareTo("href") != 0 && key.compareTo("r") != 0) {
                                                                                    if(key.compareTo("label") == 0) {
                                                                                        this.label = attrValue;
                                                                                    } else if(key.compareTo("refitem") != 0 && key.compareTo("ri") != 0) {
                                                                                        if(key.compareTo("relativey") != 0 && key.compareTo("ry") != 0) {
                                                                                            if(key.compareTo("valign") == 0) {
                                                                                                this.setVAlign(attrValue);
                                                                                            } else if(key.compareTo("halign") == 0) {
                                                                                                this.setHAlign(attrValue);
                                                                                            } else if(key.compareTo("animation") == 0) {
                                                                                                this.animated = true;
                                                                                                this.animFrames = AnimFrame.parseFrames(attrValue);
                                                                                                // The first frame's duration seeds frameDelay, so
                                                                                                // the spec must contain at least one frame.
                                                                                                this.frameDelay = this.animFrames[0].duration;
                                                                                            } else if(key.compareTo("aniimgurl") != 0 && key.compareTo("anii") != 0) {
                                                                                                if(key.compareTo("groupid") == 0) {
                                                                                                    this.groupId = attrValue;
                                                                                                } else if(key.compareTo("translate") == 0 || key.compareTo("tr") == 0) {
                                                                                                    this.translatable = attrValue.compareTo("1") == 0;
                                                                                                }
                                                                                            } else {
                                                                                                // Only the URLs are stored here. The image array is
                                                                                                // sized to the URL count and every slot starts as
                                                                                                // null.
                                                                                                this.animUrls = StringUtil.split(attrValue, ",");
                                                                                                this.animImages = new Image[this.animUrls.length];

                                                                                                for(int i = 0; i < this.animImages.length; ++i) {
                                                                                                    this.animImages[i] = null;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            this.relativeY = Integer.parseInt(attrValue);
                                                                                        }
                                                                                    } else {
                                                                                        this.refItem = attrValue;
                                                                                    }
                                                                                } else {
                                                                                    this.href = attrValue;
                                                                                }
                                                                            } else {
                                                                                this.value = attrValue;
                                                                            }
                                                                        } else {
                                                                            this.actionParam = attrValue;
                                                                        }
                                                                    } else {
                                                                        this.setActionType(attrValue);
                                                                    }
                                                                } else {
                                                                    // onselectedimageurl sets state 5 and imgurl sets 1.
                                                                    // Whichever of the two comes last decides the
                                                                    // starting state, and onImageLoaded treats both
                                                                    // states the same.
                                                                    this.loadState = 5;
                                                                    this.selectedImageUrl = attrValue;
                                                                }
                                                            } else if(attrValue.compareTo("1") == 0) {
                                                                this.fixedSize = true;
                                                            } else {
                                                                this.fixedSize = false;
                                                            }
                                                        } else if(attrValue.compareTo("1") == 0) {
                                                            this.imageCaching = true;
                                                        } else {
                                                            this.imageCaching = false;
                                                        }
                                                    } else if(attrValue.compareTo("1") == 0) {
                                                        this.transparent = true;
                                                    } else {
                                                        this.transparent = false;
                                                    }
                                                } else {
                                                    // A URL means the image still has to be fetched.
                                                    // State 1 sends the first image delivered to
                                                    // onImageLoaded into image, and fixedSize stops that
                                                    // image from resizing the widget.
                                                    this.loadState = 1;
                                                    this.imageUrl = attrValue;
                                                    this.fixedSize = true;
                                                }
                                            } else {
                                                // "#FF8000" drops the '#' and parses FF8000 as
                                                // hexadecimal, giving 16744448.
                                                this.color = Integer.parseInt(attrValue.substring(1), 16);
                                            }
                                        } else if(attrValue.compareTo("1") == 0) {
                                            this.hidden = true;
                                        } else {
                                            this.hidden = false;
                                        }
                                    } else if(attrValue.compareTo("1") == 0) {
                                        this.clipped = true;
                                    } else {
                                        this.clipped = false;
                                    }
                                } else if(attrValue.compareTo("1") == 0) {
                                    this.positionFixed = true;
                                } else {
                                    this.positionFixed = false;
                                }
                            } else {
                                this.nameInForm = attrValue;
                            }
                        } else {
                            this.onFocus = attrValue;
                        }
                    } else {
                        this.height = Integer.parseInt(attrValue);
                    }
                } else {
                    this.width = Integer.parseInt(attrValue);
                }
                break;
            }
        }

        return this;
    }

    /**
     * Called once per delivered image and routes it by loadState. In state 1 or 5 the image
     * becomes the main image; in state 3 it becomes the selected image and the state ends at 4.
     * Any other state ignores the call.
     */
    public final void onImageLoaded(Image loadedImage) {
        if(this.loadState == 1 || this.loadState == 5) {
            this.image = loadedImage;
            // A pending selected-image URL moves the widget to state 3 to wait for that image.
            // Width and height are then left as they are, even when fixedSize is false.
            if(this.selectedImageUrl.compareTo("") != 0) {
                this.loadState = 3;
            } else {
                // Without a fixed size the widget takes the image's dimensions, so a 40x20 image
                // sets width 40 and height 20, before the state becomes 2.
                if(!this.fixedSize) {
                    System.out.println(loadedImage.getWidth());
                    System.out.println(loadedImage.getHeight());
                    this.width = loadedImage.getWidth();
                    this.height = loadedImage.getHeight();
                }

                this.loadState = 2;
            }
        } else if(this.loadState == 3) {
            this.selectedImage = loadedImage;
            this.loadState = 4;
        }

    }
}
