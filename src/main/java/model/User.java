/*
 * Holds a user account that Gson fills from JSON keys such as "uid", "mail" and "roles", or that
 * is built through one of two constructors. Profile values (phone, name, surname, organisation)
 * arrive wrapped like the node fields: each wrapper holds an "und" list and returns its first
 * element. roleId, isAdmin and currentPass have no serialized name and are set only through their
 * setters.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class User
{
    @SerializedName("uid")
    int uid;

    @SerializedName("name")
    String name;

    /**
     * Not read from JSON, so it stays 0 until setRoleId is called. toString prints it.
     */
    int roleId;

    @SerializedName("mail")
    String email;

    @SerializedName("created")
    long created;

    @SerializedName("access")
    long access;


    /**
     * Read from "status" as a boolean. It is false when absent or when the shorter constructor is
     * used.
     */
    @SerializedName("status")
    boolean status;

    /**
     * Kept as an org.json JSONObject, not a typed map. The shorter constructor leaves it null.
     */
    @SerializedName("roles")
    JSONObject roles;
    /**
     * Set through setAdmin. Nothing in this class computes it from roles.
     */
    boolean isAdmin;

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    /**
     * The four profile wrappers are null when their JSON keys are absent. Callers must check for
     * null before calling getUserPhone, getUserName, getUserSurname or getUserCompany.
     */
    @SerializedName("field_phone")
     FieldPhone fieldPhone;

    @SerializedName("field_name")
     FieldName fieldName;

    @SerializedName("field_surname")
     FieldSurnname fieldSurnname;

    @SerializedName("field_org")
    FieldCompany fieldCompany;
    /**
     * Set through setCurrentPass. It has no serialized name and is left out of toString.
     */
    String currentPass;


    public FieldSurnname getFieldSurnname() {
        return fieldSurnname;
    }

    public FieldName getFieldName() {
        return fieldName;
    }

    public FieldCompany getFieldCompany() {
        return fieldCompany;
    }

    public FieldPhone getFieldPhone() {
        return fieldPhone;
    }

    /**
     * Prints email, roleId and name only. uid and currentPass are not shown.
     */
    @Override
    public String toString() {
        return "User{" +
                "email='" + email + '\'' +
                ", roleId=" + roleId +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Sets every annotated scalar field and roles. The profile wrappers, roleId, isAdmin and
     * currentPass keep their defaults: null, 0 or false.
     */
    public User(int uid, String name, String email, long created, long access, boolean status, JSONObject roles) {

        this.uid = uid;
        this.name = name;
        this.email = email;
        this.created = created;
        this.access = access;
        this.status = status;
        this.roles = roles;
    }

    public String getCurrentPass() {
        return currentPass;
    }

    public void setCurrentPass(String currentPass) {
        this.currentPass = currentPass;
    }

    public long getAccess() {
        return access;
    }

    public void setAccess(long access) {
        this.access = access;
    }


    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public JSONObject getRoles() {
        return roles;
    }

    public void setRoles(JSONObject roles) {
        this.roles = roles;
    }

    /**
     * Returns the same uid field that "uid" fills during parsing.
     */
    public int getUId() {
        return uid;
    }

    public void setUId(int uId) {
        this.uid = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * The shorter constructor leaves access at 0, status at false and roles at null.
     */
    public User(int uid, String name, String email, long created) {

        this.uid = uid;
        this.name = name;
        this.email = email;
        this.created = created;
    }

    public class FieldPhone
    {
        @SerializedName("und")
        ArrayList<UserPhone> und;

        /**
         * Returns the first phone entry. An empty list throws IndexOutOfBoundsException, and a
         * null list throws NullPointerException.
         */
        public UserPhone getUserPhone()
        {
            return und.get(0);
        }

        public class UserPhone
        {
            @SerializedName("safe_value")
            String safe_value;
            @SerializedName("value")
            String phone;

            public String getPhone() {
                return phone;
            }
        }
    }

    public class FieldName
    {
        @SerializedName("und")
        ArrayList<UserName> und;

        public UserName getUserName()
        {
            return und.get(0);
        }

        /**
         * UserName has no toString of its own, so this prints the entry's default
         * class-name-and-hash form. It also throws when the list is empty.
         */
        @Override
        public String toString() {
            return "FieldName{" +
                    "und=" + String.valueOf(und.get(0)) +
                    '}';
        }

        public class UserName
        {
            @SerializedName("value")
            String name;

            public String getName() {
                return name;
            }
        }
    }

    public class FieldSurnname
    {
        @SerializedName("und")
        ArrayList<UserSurname> und;

        /**
         * First-entry accessor: it needs at least one surname entry.
         */
        public UserSurname getUserSurname()
        {
            return und.get(0);
        }

        /**
         * Like FieldName.toString, this prints the default form of the first entry and throws on
         * an empty list.
         */
        @Override
        public String toString() {
            return "FieldSurnname{" +
                    "und=" + String.valueOf(und.get(0)) +
                    '}';
        }

        public class UserSurname
        {
            @SerializedName("value")
            String surname;

            public String getSurname() {
                return surname;
            }
        }
    }

    /**
     * Inside this class, UserPhone refers to FieldCompany.UserPhone, declared below, not to
     * FieldPhone.UserPhone. Its "value" key holds the organisation text that getCompany returns.
     */
    public class FieldCompany
    {
        @SerializedName("und")
        ArrayList<UserPhone> und;

        /**
         * Returns the first organisation entry and needs a non-empty "und" list.
         */
        public UserPhone getUserCompany()
        {
            return und.get(0);
        }

        @Override
        public String toString() {
            return "FieldCompany{" +
                    "und=" + String.valueOf(und.get(0)) +
                    '}';
        }

        public class UserPhone
        {
            @SerializedName("value")
            String company;

            public String getCompany() {
                return company;
            }
        }
    }
}
