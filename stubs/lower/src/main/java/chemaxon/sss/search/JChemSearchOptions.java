/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls; searches hand on to CDK (SubstructureMatcher). */
package chemaxon.sss.search;

/** Search options of a structure table search. */
public class JChemSearchOptions extends MolSearchOptions {

    public JChemSearchOptions(int searchType) {
        super(searchType);
    }
}
