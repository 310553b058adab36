/*
 * Chooses a list of Aho-Corasick trie matches from a collection of candidate matches.
 */
package com.peldeto.controlflex.repack.promeg.pinyinhelper;

import java.util.Collection;
import java.util.List;

import org.ahocorasick.trie.Emit;

interface SegmentationSelector {
   List<Emit> select(Collection<Emit> emits);
}
