/*
 * Checks that removeRichTextTags strips only paired bold and italic tags, leaving a lone less-than
 * sign, underline tags and plain text unchanged.
 */
package dalvavan.player.generic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextHelperTest {
	@Test
	public void removesBoldAndItalicTagsOnly() {
		assertEquals("a bold and italic word", TextHelper.removeRichTextTags("a <b>bold</b> and <i>italic</i> word"));
		assertEquals("1 < 2 <u>x</u>", TextHelper.removeRichTextTags("1 < 2 <u>x</u>"));
		assertEquals("ab", TextHelper.removeRichTextTags("ab"));
	}
}
