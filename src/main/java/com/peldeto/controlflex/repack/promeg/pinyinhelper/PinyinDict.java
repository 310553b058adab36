/*
 * Contract for a word dictionary: the words it holds and a string array per word.
 */
package com.peldeto.controlflex.repack.promeg.pinyinhelper;

import java.util.Set;

public interface PinyinDict {
   Set<String> words();

   String[] toPinyin(String word);
}
