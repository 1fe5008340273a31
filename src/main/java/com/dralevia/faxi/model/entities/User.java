/*
 * Holds one user's profile as an object that is at once a row of the ORMLite table "user" and the
 * Gson form of a user in JSON. Each scalar field carries a DatabaseField column name and a
 * SerializedName key that are the same string, so the stored shape and the JSON shape match field
 * for field. The six list fields carry only a JSON key. ORMLite does not map them, so they arrive
 * with parsed JSON but are never columns of this table. Every method is a bare getter or setter
 * with no checks or conversions, so whatever is set is exactly what gets stored or serialized.
 */
package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "user")
public class User extends Entity {

    /**
     * This is one of five columns declared with canBeNull = false: id, login, email, note and
     * need. When ORMLite creates the table it marks them NOT NULL, so persisting a User whose
     * value here is null is rejected by the database.
     */
    @DatabaseField(canBeNull = false, columnName = "id")
    @SerializedName("id")
    private String id;

    @DatabaseField(canBeNull = false, columnName = "login")
    @SerializedName("login")
    private String login;

    @DatabaseField(canBeNull = true, columnName = "name")
    @SerializedName("name")
    private String name;

    @DatabaseField(canBeNull = false, columnName = "email")
    @SerializedName("email")
    private String email;

    /**
     * The column default "Y" lives only in the annotation. The Java field has no initializer, so a
     * newly constructed User holds null here until it is set or parsed.
     */
    @DatabaseField(canBeNull = true, columnName = "emailv", defaultValue = "Y")
    @SerializedName("emailv")
    private String emailv;

    @DatabaseField(canBeNull = true, columnName = "phone")
    @SerializedName("phone")
    private String phone;

    @DatabaseField(canBeNull = true, columnName = "county")
    @SerializedName("county")
    private String county;

    @DatabaseField(canBeNull = true, columnName = "country")
    @SerializedName("country")
    private String country;

    @DatabaseField(canBeNull = true, columnName = "city")
    @SerializedName("city")
    private String city;

    /**
     * Balance is a boxed Double, so callers must handle null, which is what a payload without
     * "balance" leaves. Unboxing that null into a double throws NullPointerException.
     */
    @DatabaseField(canBeNull = true, columnName = "balance")
    @SerializedName("balance")
    private Double balance;

    /**
     * Like gender, smoke, quiet and samegender below, this is a one-letter String column with a
     * column default. The class holds no list of allowed letters, so any string set here is stored
     * as it is.
     */
    @DatabaseField(canBeNull = true, columnName = "candrive", defaultValue = "N")
    @SerializedName("candrive")
    private String candrive;

    @DatabaseField(canBeNull = true, columnName = "postcode")
    @SerializedName("postcode")
    private String postcode;

    @DatabaseField(canBeNull = true, columnName = "address1")
    @SerializedName("address1")
    private String address1;

    @DatabaseField(canBeNull = true, columnName = "firstname")
    @SerializedName("firstname")
    private String firstname;

    @DatabaseField(canBeNull = true, columnName = "address2")
    @SerializedName("address2")
    private String address2;

    /**
     * Note and need are NOT NULL columns with no default, so each must hold a non-null string,
     * even an empty one, before a User is persisted.
     */
    @DatabaseField(canBeNull = false, columnName = "note")
    @SerializedName("note")
    private String note;

    @DatabaseField(canBeNull = false, columnName = "need")
    @SerializedName("need")
    private String need;

    @DatabaseField(canBeNull = true, columnName = "vrm")
    @SerializedName("vrm")
    private String vrm;

    /**
     * Both tspic and tscarpic are boxed Longs, so they stay null when the payload omits them,
     * unlike idpltf below.
     */
    @DatabaseField(canBeNull = true, columnName = "tspic")
    @SerializedName("tspic")
    private Long tspic;

    @DatabaseField(canBeNull = true, columnName = "tscarpic")
    @SerializedName("tscarpic")
    private Long tscarpic;

    /**
     * This is a primitive int despite canBeNull = true, so it can never hold null. A payload
     * without "idpltf" yields 0, which cannot be told apart from a 0 that was actually sent.
     */
    @DatabaseField(canBeNull = true, columnName = "idpltf")
    @SerializedName("idpltf")
    private int idpltf;

    @DatabaseField(canBeNull = true, columnName = "gender", defaultValue = "O")
    @SerializedName("gender")
    private String gender;

    @DatabaseField(canBeNull = true, columnName = "smoke", defaultValue = "D")
    @SerializedName("smoke")
    private String smoke;

    @DatabaseField(canBeNull = true, columnName = "quiet", defaultValue = "D")
    @SerializedName("quiet")
    private String quiet;

    @DatabaseField(canBeNull = true, columnName = "samegender", defaultValue = "D")
    @SerializedName("samegender")
    private String samegender;

    /**
     * It is read and written through getSelectedCarparkId and setSelectedCarparkId. The String is
     * kept as given, and nothing here checks it against the entries in carparks.
     */
    @DatabaseField(canBeNull = true, columnName = "idocp", defaultValue = "")
    @SerializedName("idocp")
    private String idocp;

    /**
     * The Java name differs from the bound name show_lastactive. Only the annotation strings
     * decide the column and the JSON key, while the accessors keep the field's own spelling.
     */
    @DatabaseField(canBeNull = true, columnName = "show_lastactive", defaultValue = "Y")
    @SerializedName("show_lastactive")
    private String snowLastactive;

    @DatabaseField(canBeNull = true, columnName = "company", defaultValue = "")
    @SerializedName("company")
    private String company;

    @DatabaseField(canBeNull = true, columnName = "department", defaultValue = "")
    @SerializedName("department")
    private String department;

    @DatabaseField(canBeNull = true, columnName = "pro_id", defaultValue = "")
    @SerializedName("pro_id")
    private String pro_id;

    @DatabaseField(canBeNull = true, columnName = "phone_pro", defaultValue = "")
    @SerializedName("phone_pro")
    private String phone_pro;

    @DatabaseField(canBeNull = true, columnName = "email_perso", defaultValue = "")
    @SerializedName("email_perso")
    private String email_perso;

    @DatabaseField(canBeNull = true, columnName = "fb_uid", defaultValue = "")
    @SerializedName("fb_uid")
    private String fb_uid;

    @DatabaseField(canBeNull = true, columnName = "consent", defaultValue = "")
    @SerializedName("consent")
    private String consent;

    /**
     * The column default is "0", but the field starts as null in Java, so null and 0 are two
     * distinct states in memory.
     */
    @DatabaseField(canBeNull = true, columnName = "tac_date", defaultValue = "0")
    @SerializedName("tac_date")
    private Long tac_date;

    @DatabaseField(canBeNull = true, columnName = "consent_det", defaultValue = "")
    @SerializedName("consent_det")
    private String consent_det;

    /**
     * Custom_fields, platform_custom_fields and platform_consents are each one String column. Any
     * structure inside them is left to callers, since this class neither parses nor checks them.
     */
    @DatabaseField(canBeNull = true, columnName = "custom_fields", defaultValue = "")
    @SerializedName("custom_fields")
    private String custom_fields;

    @DatabaseField(canBeNull = true, columnName = "platform_custom_fields", defaultValue = "")
    @SerializedName("platform_custom_fields")
    private String platform_custom_fields;

    @DatabaseField(canBeNull = true, columnName = "platform_consents", defaultValue = "")
    @SerializedName("platform_consents")
    private String platform_consents;

    /**
     * The lists have no DatabaseField, so saving a User through ORMLite does not store them and
     * loading one leaves them null. They are filled only by Gson or by the setters.
     */
    @SerializedName("places")
    private List<Place> places;

    @SerializedName("homes")
    private List<Home> homes;

    @SerializedName("organisations")
    private List<Organisation> organisations;

    @SerializedName("organisations_na")
    private List<Organisation_NA> organisations_na;

    @SerializedName("carparks")
    private List<Carpark> carparks;

    @SerializedName("traveltimes")
    private List<TravelTimes> travelTimes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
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

    /**
     * The accessor pair reads and writes email_perso, which is separate from email; neither falls
     * back to the other.
     */
    public String getPersonalEmail() {
        return email_perso;
    }

    public void setPersonalEmail(String email_perso) {
        this.email_perso = email_perso;
    }

    public String getEmailv() {
        return emailv;
    }

    public void setEmailv(String emailv) {
        this.emailv = emailv;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Backed by phone_pro, independent of phone.
     */
    public String getPhoneWork() {
        return phone_pro;
    }

    public void setPhoneWork(String phone_pro) {
        this.phone_pro = phone_pro;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNeed() {
        return need;
    }

    public void setNeed(String need) {
        this.need = need;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getVrm() {
        return vrm;
    }

    public void setVrm(String vrm) {
        this.vrm = vrm;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * Backed by pro_id. The accessor name and the column name differ, so search for pro_id when
     * tracing storage or JSON.
     */
    public String getBadgeId() {
        return pro_id;
    }

    public void setBadgeId(String pro_id) {
        this.pro_id = pro_id;
    }

    public String getSelectedCarparkId() {
        return idocp;
    }

    public void setSelectedCarparkId(String idocp) {
        this.idocp = idocp;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it change this User. The result
     * is null when the payload had no "organisations" key; the other list getters behave the same
     * way.
     */
    public List<Organisation> getOrganisations() {
        return organisations;
    }

    public void setOrganisations(List<Organisation> organisations) {
        this.organisations = organisations;
    }

    public List<Organisation_NA> getOrganisations_na() {
        return organisations_na;
    }

    public void setOrganisations_na(List<Organisation_NA> organisations_na) {
        this.organisations_na = organisations_na;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    public List<Home> getHomes() {
        return homes;
    }

    public void setHomes(List<Home> homes) {
        this.homes = homes;
    }

    public List<Carpark> getCarparks() {
        return carparks;
    }

    public void setCarparks(List<Carpark> carparks) {
        this.carparks = carparks;
    }

    public List<TravelTimes> getTravelTimes() {
        return travelTimes;
    }

    public void setTravelTimes(List<TravelTimes> travelTimes) {
        this.travelTimes = travelTimes;
    }

    public Long getTspic() {
        return tspic;
    }

    public void setTspic(Long tspic) {
        this.tspic = tspic;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSmoke() {
        return smoke;
    }

    public void setSmoke(String smoke) {
        this.smoke = smoke;
    }

    public String getCandrive() {
        return candrive;
    }

    public void setCandrive(String candrive) {
        this.candrive = candrive;
    }

    public String getQuiet() {
        return quiet;
    }

    public void setQuiet(String quiet) {
        this.quiet = quiet;
    }

    public String getSamegender() {
        return samegender;
    }

    public void setSamegender(String samegender) {
        this.samegender = samegender;
    }

    public String getSnowLastactive() {
        return snowLastactive;
    }

    public void setSnowLastactive(String snowLastactive) {
        this.snowLastactive = snowLastactive;
    }

    public String getFb_uid() {
        return fb_uid;
    }

    public void setFb_uid(String fb_uid) {
        this.fb_uid = fb_uid;
    }

    public String getConsent() {
        return consent;
    }

    public Long getTac_date() {
        return tac_date;
    }

    public void setTac_date(Long tac_date) {
        this.tac_date = tac_date;
    }

    public void setConsent(String consent) {
        this.consent = consent;
    }

    public String getConsent_det() {
        return consent_det;
    }

    public void setConsent_det(String consent_det) {
        this.consent_det = consent_det;
    }

    public Long getTscarpic() {
        return tscarpic;
    }

    public void setTscarpic(Long tscarpic) {
        this.tscarpic = tscarpic;
    }

    public String getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(String custom_fields) {
        this.custom_fields = custom_fields;
    }

    public String getPlatform_custom_fields() {
        return platform_custom_fields;
    }

    public void setPlatform_custom_fields(String platform_custom_fields) {
        this.platform_custom_fields = platform_custom_fields;
    }

    public int getIdpltf() {
        return idpltf;
    }

    public void setIdpltf(int idpltf) {
        this.idpltf = idpltf;
    }

    public String getPlatform_consents() {
        return platform_consents;
    }

    public void setPlatform_consents(String platform_consents) {
        this.platform_consents = platform_consents;
    }
}
