/*
 * Part of the working replacement of the absent data framework (com.im.df) over JDBC: it stands in for the
 * framework's evaluation of Chemical Terms fields (through the Chemical Terms stand-in chemaxon.jep, on CDK)
 * and of calculated fields (Groovy) when rows are read.
 */
package com.im.df.impl.db.data;

import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBCalculatedField;
import com.im.df.impl.db.DBField;
import com.im.df.impl.db.FieldType;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Values of fields computed on read. A Chemical Terms field's formula is evaluated on the row's structure
 * (the entity's structure field). A calculated field's expression is Groovy with the row's other values
 * bound by the names of their fields. An expression that cannot be evaluated gives an empty value and a
 * logged warning.
 */
final class ComputedValues {

    private static final Logger LOG = Logger.getLogger(ComputedValues.class.getName());
    private static final Map<String, Object> COMPILED = new ConcurrentHashMap<>(); // expression -> ChemJEP / Script class / failure text
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private ComputedValues() {
    }

    static boolean isComputed(DFField f) {
        return f instanceof DBCalculatedField || DFFields.isChemicalTerms(f);
    }

    /** The fields to read for the wanted ones: these and those their computed fields are computed from. */
    static Collection<DFField> withInputs(Collection<? extends DFField> wanted) {
        Set<DFField> result = new LinkedHashSet<>(wanted);
        List<DFField> todo = new ArrayList<>(wanted);
        while (!todo.isEmpty()) {
            DFField f = todo.remove(todo.size() - 1);
            List<DFField> inputs = new ArrayList<>();
            if (f instanceof DBCalculatedField) {
                for (String id : ((DBCalculatedField) f).getDependencies()) {
                    inputs.add(f.getEntity().getFields().findItemById(id));
                }
            } else if (DFFields.isChemicalTerms(f) && structureField(f.getEntity()) != null) {
                inputs.add(structureField(f.getEntity()));
            }
            for (DFField in : inputs) {
                if (in != null && result.add(in)) {
                    todo.add(in);
                }
            }
        }
        return result;
    }

    /** Puts into the row (values by field id) the values of its computed fields: Chemical Terms first, then calculated ones. */
    static void compute(Map<String, Object> row, Collection<DFField> fields) {
        for (DFField f : fields) {
            if (DFFields.isChemicalTerms(f) && !(f instanceof DBCalculatedField)) {
                row.put(f.getId(), chemicalTerms(f, row));
            }
        }
        for (DFField f : fields) {
            if (f instanceof DBCalculatedField) {
                row.put(f.getId(), calculated((DBCalculatedField) f, row));
            }
        }
    }

    private static DFField structureField(DFEntity entity) {
        for (DFField f : entity.getFields().getItems()) {
            if (DFFields.isStructure(f)) {
                return f;
            }
        }
        return null;
    }

    private static Object chemicalTerms(DFField f, Map<String, Object> row) {
        String formula = DIFUtilities.findCapability(f, DFFieldChemicalTermsCapability.class).getFormula();
        DFField structure = structureField(f.getEntity());
        Object mol = structure == null ? null : row.get(structure.getId());
        if (structure != null && mol == null) {
            return null; // no structure in the row, no value
        }
        Object compiled = COMPILED.computeIfAbsent("ct:" + formula, k -> {
            try {
                return new Evaluator().compile(formula, MolContext.class);
            } catch (ParseException ex) {
                return ex.getMessage();
            }
        });
        if (!(compiled instanceof ChemJEP)) {
            return fail(f, formula, compiled);
        }
        try {
            MolContext context = new MolContext();
            context.setMolecule(mol instanceof MarvinStructure ? ((MarvinStructure) mol).getNative() : null);
            return convert(f, ((ChemJEP) compiled).evaluate(context));
        } catch (ParseException | RuntimeException ex) {
            return fail(f, formula, ex.getMessage());
        }
    }

    private static Object calculated(DBCalculatedField f, Map<String, Object> row) {
        if (f.isExtension()) {
            return null; // the absent plug-in would supply an extension field's values
        }
        String expression = f.getExpression();
        Object compiled = COMPILED.computeIfAbsent("groovy:" + expression, k -> {
            try {
                return new GroovyShell(ComputedValues.class.getClassLoader()).parse(expression).getClass();
            } catch (RuntimeException ex) {
                return String.valueOf(ex.getMessage());
            }
        });
        if (!(compiled instanceof Class)) {
            return fail(f, expression, compiled);
        }
        Binding binding = new Binding();
        for (DFField other : f.getEntity().getFields().getItems()) {
            if (other != f && row.containsKey(other.getId())) {
                binding.setVariable(other.getName(), row.get(other.getId()));
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Script script = InvokerHelper.createScript((Class<? extends Script>) compiled, binding);
            return convert(f, script.run());
        } catch (RuntimeException ex) {
            return fail(f, expression, ex.getMessage());
        }
    }

    /** The value as the field's type holds it. */
    private static Object convert(DFField f, Object v) {
        FieldType t = f instanceof DBField ? ((DBField) f).getFieldType() : null;
        if (v == null || t == null) {
            return v;
        }
        switch (t) {
            case INTEGER:
                return v instanceof Number ? (Object) Math.toIntExact(Math.round(((Number) v).doubleValue()))
                        : Integer.valueOf(v.toString().trim());
            case FLOAT:
                return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
            case BOOLEAN:
                if (v instanceof Boolean) {
                    return v;
                }
                throw new IllegalArgumentException("Not a boolean: " + v);
            case TEXT:
                return v.toString();
            default:
                return v;
        }
    }

    private static Object fail(DFField f, String expression, Object why) {
        if (WARNED.add(f.getId() + "\n" + expression + "\n" + why)) {
            LOG.warning("Field " + f.getName() + ": cannot evaluate " + expression + ": " + why);
        }
        return null;
    }
}
