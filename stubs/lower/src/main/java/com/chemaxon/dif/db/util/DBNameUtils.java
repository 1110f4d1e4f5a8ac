/* Stand-in for the absent data framework's name checks (com.chemaxon.dif.db.util): only the members the IJC core module calls. */
package com.chemaxon.dif.db.util;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and normalizes names of schema items and database objects. A validator answers null for
 * an acceptable name and an error message otherwise.
 */
public final class DBNameUtils {

    /** The longest identifier all supported databases accept. */
    public static final int MAX_DB_IDENTIFIER_LENGTH = 30;

    /** Longest name of an item that is not a database object. */
    private static final int MAX_ITEM_NAME_LENGTH = 255;

    private static final Pattern DB_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private DBNameUtils() {
    }

    /** The kind of name checked; database objects must also be plain SQL identifiers. */
    public enum VType {
        ENTITY(false),
        FIELD(false),
        DATATREE(false),
        VIEW(false),
        LIST(false),
        RELATIONSHIP(false),
        TABLE(true),
        INDEX(true),
        FK(true);

        private final boolean dbIdentifier;

        VType(boolean dbIdentifier) {
            this.dbIdentifier = dbIdentifier;
        }

        public boolean isDBIdentifier() {
            return dbIdentifier;
        }

        int defaultMaxLength() {
            return dbIdentifier ? MAX_DB_IDENTIFIER_LENGTH : MAX_ITEM_NAME_LENGTH;
        }
    }

    public interface Validator {

        /** Returns null when the name is acceptable, otherwise a message saying what is wrong. */
        String validate(String name);

        /** Turns the name into an acceptable one that is not yet used. */
        String normalizeName(String name);
    }

    public static class DefaultValidator implements Validator {

        private final VType type;
        private final List<String> usedNames = new ArrayList<>();
        private final String currentName;
        private final boolean caseSensitive;
        private int maxLength;

        public DefaultValidator(VType type) {
            this(type, new String[0], type.defaultMaxLength(), null, false);
        }

        public DefaultValidator(VType type, DFContainer<? extends DFItem> container) {
            this(type, container, null);
        }

        /** The current name of the item being renamed stays acceptable. */
        public DefaultValidator(VType type, DFContainer<? extends DFItem> container, String currentName) {
            this(type, namesOf(container), type.defaultMaxLength(), currentName, false);
        }

        public DefaultValidator(VType type, String[] usedNames) {
            this(type, usedNames, type.defaultMaxLength(), null, false);
        }

        public DefaultValidator(VType type, String[] usedNames, int maxLength) {
            this(type, usedNames, maxLength, null, false);
        }

        public DefaultValidator(VType type, String[] usedNames, boolean caseSensitive) {
            this(type, usedNames, type.defaultMaxLength(), null, caseSensitive);
        }

        private DefaultValidator(VType type, String[] usedNames, int maxLength, String currentName,
                boolean caseSensitive) {
            if (type == null) {
                throw new IllegalArgumentException("type");
            }
            this.type = type;
            this.maxLength = maxLength;
            this.currentName = currentName;
            this.caseSensitive = caseSensitive;
            if (usedNames != null) {
                for (String n : usedNames) {
                    if (n != null) {
                        this.usedNames.add(n);
                    }
                }
            }
        }

        /** A validator for renaming the item among its siblings, or null for kinds not checked. */
        public static DefaultValidator forItem(DFItem item) {
            if (item instanceof DFEntity) {
                return new DefaultValidator(VType.ENTITY, ((DFEntity) item).getSchema().getEntities(), item.getName());
            } else if (item instanceof DFField) {
                return new DefaultValidator(VType.FIELD, ((DFField) item).getEntity().getFields(), item.getName());
            } else if (item instanceof DFDataTree) {
                return new DefaultValidator(VType.DATATREE, ((DFDataTree) item).getSchema().getDataTrees(), item.getName());
            } else if (item instanceof DFView) {
                return new DefaultValidator(VType.VIEW, ((DFView) item).getDataTree().getViews(), item.getName());
            } else if (item instanceof DFList) {
                return new DefaultValidator(VType.LIST, ((DFList) item).getEntity().getLists(), item.getName());
            }
            return null;
        }

        public VType getType() {
            return type;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public String validate(String name) {
            if (name == null || name.trim().isEmpty()) {
                return "The name must not be empty.";
            }
            if (name.length() > maxLength) {
                return "The name must not be longer than " + maxLength + " characters.";
            }
            if (type.isDBIdentifier() && !DB_IDENTIFIER.matcher(name).matches()) {
                return "The name must start with a letter and contain only letters, digits and underscores.";
            }
            if (isUsed(name)) {
                return "The name '" + name + "' is already used.";
            }
            return null;
        }

        @Override
        public String normalizeName(String name) {
            String base = name == null ? "" : name.trim();
            if (type.isDBIdentifier()) {
                StringBuilder sb = new StringBuilder(base.length());
                for (char c : base.toCharArray()) {
                    sb.append((c < 128 && (Character.isLetterOrDigit(c) || c == '_')) ? c : '_');
                }
                base = sb.toString();
                if (base.isEmpty() || !Character.isLetter(base.charAt(0))) {
                    base = "T" + base;
                }
            } else if (base.isEmpty()) {
                base = "Name";
            }
            base = cut(base, maxLength);
            String candidate = base;
            for (int i = 2; isUsed(candidate); i++) {
                String suffix = type.isDBIdentifier() ? "_" + i : " (" + i + ")";
                candidate = cut(base, maxLength - suffix.length()) + suffix;
            }
            return candidate;
        }

        /** Normalizes the table part of a qualified name; the database schema is kept. */
        public SchemaQualifiedName normalizeName(SchemaQualifiedName name) {
            return new SchemaQualifiedName(name.getSchema(), normalizeName(name.getTable()));
        }

        private boolean isUsed(String name) {
            if (currentName != null && same(currentName, name)) {
                return false;
            }
            for (String used : usedNames) {
                if (same(used, name)) {
                    return true;
                }
            }
            return false;
        }

        private boolean same(String a, String b) {
            return caseSensitive ? a.equals(b) : a.toUpperCase(Locale.ROOT).equals(b.toUpperCase(Locale.ROOT));
        }

        private static String cut(String s, int len) {
            return s.length() > len ? s.substring(0, Math.max(len, 0)) : s;
        }

        private static String[] namesOf(DFContainer<? extends DFItem> container) {
            List<String> names = new ArrayList<>();
            if (container != null) {
                Collection<? extends DFItem> items = container.getItems();
                for (DFItem it : items) {
                    names.add(it.getName());
                }
            }
            return names.toArray(new String[0]);
        }
    }

    /** A validator of new list names among the given lists of the field's entity. */
    public static Validator createDefaultValidatorForLists(DFContainer<DFList> lists, DFField field) {
        return new DefaultValidator(VType.LIST, lists);
    }
}
