/*
 * Immutable, parcelable snapshot of one device, built from the REST model, that keeps raw readings
 * and turns them into display strings on demand. The public constructor copies every field from a
 * SmartMeDevice. The private one rebuilds the object from a Parcel written by writeToParcel, so
 * both sides must keep the same field order. Device and family types are stored as enum constants
 * looked up by position in values(), which works because each constant's number equals its
 * ordinal.
 */
package org.pelnovia.warped.smartplugs;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.pelnovia.warped.smartplugs.model.SmartMeDevice;

import timber.log.Timber;

public class Device implements Parcelable {

    /**
     * Required by Parcelable so that Bundles can recreate Device instances through the private
     * Parcel constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    private final String mId;
    private final String mName;
    private final int mSerial;
    private final EDeviceType mDeviceType;
    private final EFamilyType mFamilyType;
    private final double mActivePower;
    private final String mActivePowerUnit;
    private final double mCounterReading;
    private final String mCounterReadingUnit;
    private final boolean mSwitchState;
    private final double mVoltage;
    private final double mCurrent;
    private final double mPowerFactor;
    private final double mTemperature;
    private final String mValueDate;

    public Device(SmartMeDevice smartMeDevice) {
        mId = smartMeDevice.getId();
        mName = smartMeDevice.getName();
        mSerial = smartMeDevice.getSerial();
        // The numeric type is used directly as an index into values(), so a number past the last
        // constant throws ArrayIndexOutOfBoundsException rather than mapping to eUnknown.
        mDeviceType = EDeviceType.values()[smartMeDevice.getDeviceEnergyType().intValue()];
        mFamilyType = EFamilyType.values()[smartMeDevice.getFamilyType().intValue()];
        mActivePower = smartMeDevice.getActivePower();
        mActivePowerUnit = smartMeDevice.getActivePowerUnit();
        mCounterReading = smartMeDevice.getCounterReading();
        mCounterReadingUnit = smartMeDevice.getCounterReadingUnit();
        mSwitchState = smartMeDevice.getSwitchOn();
        mVoltage = smartMeDevice.getVoltage();
        mCurrent = smartMeDevice.getCurrent();
        mPowerFactor = smartMeDevice.getPowerFactor();
        mTemperature = smartMeDevice.getTemperature();
        mValueDate = smartMeDevice.getValueDate();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one must be
     * mirrored in the other, or every later field is read from the wrong bytes.
     */
    private Device(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSerial = in.readInt();
        mDeviceType = EDeviceType.values()[in.readInt()];
        mFamilyType = EFamilyType.values()[in.readInt()];
        mActivePower = in.readDouble();
        mActivePowerUnit = in.readString();
        mCounterReading = in.readDouble();
        mCounterReadingUnit = in.readString();
        // The boolean travels as a byte: 1 for on and 0 for off.
        mSwitchState = in.readByte() != 0;
        mVoltage = in.readDouble();
        mCurrent = in.readDouble();
        mPowerFactor = in.readDouble();
        mTemperature = in.readDouble();
        mValueDate = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean getSwitchState() {
        return mSwitchState;
    }

    /**
     * Normalises the reading to watts. A unit containing "kW" multiplies by 1000, so 1.2345 with
     * "kW" gives "1234.500 W"; any other unit is formatted unchanged. Locale.US keeps the decimal
     * separator a dot whatever the phone's language.
     */
    public String getActivePower() {
        double activePower = mActivePower;

        if (mActivePowerUnit.contains("kW")) {
            activePower = mActivePower * 1000;
        }

        return String.format(Locale.US, "%.3f W", activePower);
    }

    public String getTemperature() {
        return String.format(Locale.US, "%.3f °C", mTemperature);
    }

    public String getVoltage() {
        return String.format(Locale.US, "%.3f V", mVoltage);
    }

    public String getCurrent() {
        return String.format(Locale.US, "%.3f A", mCurrent);
    }

    /**
     * Reinterprets the stored timestamp, written as year-month-day 'T' hour:minute:second in UTC,
     * as day.month.year time in the phone's default time zone. If parsing fails, the error is
     * logged and an empty string is returned, so the view shows nothing instead of crashing.
     */
    public String getValueDate() {
        String stringValueDate = "";

        try {
            // local timezone
            final SimpleDateFormat dateFormat =
                    new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());

            // input timezone
            final SimpleDateFormat jsonFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            jsonFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            stringValueDate = dateFormat.format(jsonFormat.parse(mValueDate));
        }
        catch (ParseException e) {
            Timber.e(e, "getValueDate: converting value date to local time zone failed");
        }

        return stringValueDate;
    }

    public String getPowerFactor() {
        return String.format(Locale.US, "%.3f", mPowerFactor);
    }

    public String getCounterReading() {
        // The unit is shown exactly as the server sent it and, unlike active power, is not
        // converted.
        return String.format(Locale.US, "%.3f %s", mCounterReading, mCounterReadingUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout that Device(Parcel) reads back. Enum fields are
     * written as getValue(), which the reader uses as an index into values().
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mSerial);
        dest.writeInt(mDeviceType.getValue());
        dest.writeInt(mFamilyType.getValue());
        dest.writeDouble(mActivePower);
        dest.writeString(mActivePowerUnit);
        dest.writeDouble(mCounterReading);
        dest.writeString(mCounterReadingUnit);
        dest.writeByte((byte) (mSwitchState ? 1 : 0));
        dest.writeDouble(mVoltage);
        dest.writeDouble(mCurrent);
        dest.writeDouble(mPowerFactor);
        dest.writeDouble(mTemperature);
        dest.writeString(mValueDate);
    }

    /**
     * Each constant's number equals its position, and both constructors rely on that when they
     * index values(). Any new constant must keep the match.
     */
    public enum EDeviceType {

        eUnknown(0),
        eSmartMe_TypeElectricity(1),
        eSmartMe_Water(2),
        eSmartMe_Gas(3),
        eSmartMe_Heat(4),
        eSmartMe_HCA(5),
        eSmartMe_AllMeters(6),
        eSmartMe_Temperature(7),
        eSmartMe_MBusGateway(8),
        eSmartMe_RS485Gateway(9);

        private final int mValue;

        EDeviceType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Same rule as EDeviceType: each number must equal the constant's ordinal.
     */
    public enum EFamilyType {

        eUnknown(0),
        eSmartMe_SmartMeConnectV1(1),
        eSmartMe_SmartMeMeter(2),
        eSmartMe_SmartMeMeterWithSwitch(3),
        eSmartMe_MBusGatewayV1(4),
        eSmartMe_RS485GatewayV1(5),
        eSmartMe_KamstrupModule(6),
        eSmartMe_RestApiMeter(7);

        private final int mValue;

        EFamilyType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
