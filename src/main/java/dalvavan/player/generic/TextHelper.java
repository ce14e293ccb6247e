/*
 * Removes bold and italic rich text tags from a string, leaving all other text and any stray angle
 * brackets.
 */
package dalvavan.player.generic;

public class TextHelper
{

	private TextHelper()
	{
	}

	public static String removeRichTextTags(String original)
	{
		// Strings shorter than three characters cannot hold a tag, so they come back as given and
		// untrimmed.
		if(original.length() >= 3)
		{
			char newstring[] = new char[original.length()];
			int newstringindex = 0;
			for(int i = 0; i < original.length(); i++)
			{
				if(original.charAt(i) == '<')
				{
					int k = i;
					k++;
					if(k < original.length() && original.charAt(k) == '/')
						k++;
					if(k < original.length() && (original.charAt(k) == 'b' || original.charAt(k) == 'i'))
					{
						k++;
						// For "<b>x</b>", i jumps to each '>' so the loop resumes after the tag,
						// and the result is "x".
						if(k < original.length() && original.charAt(k) == '>')
							i = k;
					}
					// A '<' that starts no tag is text and is kept.
					if(i != k)
					{
						newstring[newstringindex] = '<';
						newstringindex++;
					}
				} else
				{
					newstring[newstringindex] = original.charAt(i);
					newstringindex++;
				}
			}

			// Trim drops the unused zero chars left at the end of the buffer, and it also strips
			// the text's own leading and trailing whitespace.
			original = String.valueOf(newstring).trim();
		}
		return original;
	}
}
