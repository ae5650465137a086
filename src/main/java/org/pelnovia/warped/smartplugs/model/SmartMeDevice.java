/*
 * Holds one device record as deserialized by Gson: each @SerializedName maps a capitalized JSON
 * key onto a private field, and @Expose keeps the field included when Gson excludes unannotated
 * fields. There are no setters or constructors, so values arrive only through Gson's reflection,
 * and the getters hand them back untouched. Every field is a boxed type, so a JSON null or a
 * missing key leaves the field null, as with CounterReading in the sample.
 */
package org.pelnovia.warped.smartplugs.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * {
 * "ActivePower": 40.0000,
 * "ActivePowerUnit": "W",
 * "CounterReading": null,
 * "CounterReadingUnit": null,
 * "Current": 0.1964,
 * "DeviceEnergyType": 1,
 * "FamilyType": 3,
 * "Id": "00000000-0000-0000-0000-000000000000",
 * "PowerFactor": 1.0000,
 * "Serial": null,
 * "SwitchOn": true,
 * "Temperature": null,
 * "Voltage": 220.3500,
 * "ValueDate": null,
 * "Name": "Heating"
 * }
 */
public class SmartMeDevice {
   @Expose
   @SerializedName("ActivePower")
   private Double activePower;
   @Expose
   @SerializedName("ActivePowerUnit")
   private String activePowerUnit;
   @Expose
   @SerializedName("CounterReading")
   private Double counterReading;
   @Expose
   @SerializedName("CounterReadingUnit")
   private String counterReadingUnit;
   @Expose
   @SerializedName("Current")
   private Double current;
   /**
    * Raw numeric codes with no mapping defined here.
    */
   @Expose
   @SerializedName("DeviceEnergyType")
   private Integer deviceEnergyType;
   @Expose
   @SerializedName("FamilyType")
   private Integer familyType;
   @Expose
   @SerializedName("Id")
   private String id;
   @Expose
   @SerializedName("PowerFactor")
   private Double powerFactor;
   /**
    * Declared Integer, so a serial outside int range or with a fraction makes Gson fail to parse
    * the record.
    */
   @Expose
   @SerializedName("Serial")
   private Integer serial;
   @Expose
   @SerializedName("SwitchOn")
   private Boolean switchOn;
   @Expose
   @SerializedName("Temperature")
   private Double temperature;
   @Expose
   @SerializedName("Voltage")
   private Double voltage;
   /**
    * Kept as raw text; no date parsing happens here.
    */
   @Expose
   @SerializedName("ValueDate")
   private String valueDate;
   @Expose
   @SerializedName("Name")
   private String name;

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public Integer getSerial() {
      return serial;
   }

   public Integer getDeviceEnergyType() {
      return deviceEnergyType;
   }

   public Integer getFamilyType() {
      return familyType;
   }

   public Double getActivePower() {
      return activePower;
   }

   public String getActivePowerUnit() {
      return activePowerUnit;
   }

   public Double getCounterReading() {
      return counterReading;
   }

   public String getCounterReadingUnit() {
      return counterReadingUnit;
   }

   /**
    * May return null; unboxing it straight into a boolean throws NullPointerException.
    */
   public Boolean getSwitchOn() {
      return switchOn;
   }

   public Double getVoltage() {
      return voltage;
   }

   public Double getCurrent() {
      return current;
   }

   public Double getPowerFactor() {
      return powerFactor;
   }

   public Double getTemperature() {
      return temperature;
   }

   public String getValueDate() {
      return valueDate;
   }
}
