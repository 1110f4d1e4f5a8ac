/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls. */
package chemaxon.struc;

/** An atom of a {@link Molecule}: atomic number and R-group number. */
public class MolAtom {

    /** Atomic number of an R-group attachment atom. */
    public static final int RGROUP = 134;

    private int atno;
    private int rgroup;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    /** Atoms past the periodic table (R-group atoms, pseudo and query atoms) make a query. */
    public boolean isQuery() {
        return atno > 118;
    }

    MolAtom copy() {
        MolAtom a = new MolAtom(atno);
        a.rgroup = rgroup;
        return a;
    }
}
