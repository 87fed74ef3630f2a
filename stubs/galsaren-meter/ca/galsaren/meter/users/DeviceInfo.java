// Stand-in for the meter maker's value class (not served anywhere); written from its callers.
package ca.galsaren.meter.users;

/** The meter's identity and hardware sizes, from its info and configuration replies. Unset numbers are 0 and unset texts empty. */
public final class DeviceInfo {

	private final int serialNumber;
	private final String customerId;
	private final int runNumber;
	private final int microSize;
	private final int eeSize;
	private final int framSize;
	private final int hardwareRevision;
	private final String deviceId;
	private final String spmVersion;
	private final String firmwareChecksum;
	private final String firmwareVersion;

	private DeviceInfo(Builder builder) {
		this.serialNumber = builder.serialNumber;
		this.customerId = builder.customerId;
		this.runNumber = builder.runNumber;
		this.microSize = builder.microSize;
		this.eeSize = builder.eeSize;
		this.framSize = builder.framSize;
		this.hardwareRevision = builder.hardwareRevision;
		this.deviceId = builder.deviceId;
		this.spmVersion = builder.spmVersion;
		this.firmwareChecksum = builder.firmwareChecksum;
		this.firmwareVersion = builder.firmwareVersion;
	}

	public int serialNumber() {
		return this.serialNumber;
	}

	public String customerId() {
		return this.customerId;
	}

	public int runNumber() {
		return this.runNumber;
	}

	public int microSize() {
		return this.microSize;
	}

	public int eeSize() {
		return this.eeSize;
	}

	public int framSize() {
		return this.framSize;
	}

	public int hardwareRevision() {
		return this.hardwareRevision;
	}

	public String deviceId() {
		return this.deviceId;
	}

	public String spmVersion() {
		return this.spmVersion;
	}

	public String firmwareChecksum() {
		return this.firmwareChecksum;
	}

	public String firmwareVersion() {
		return this.firmwareVersion;
	}

	public static final class Builder {

		private int serialNumber;
		private String customerId = "";
		private int runNumber;
		private int microSize;
		private int eeSize;
		private int framSize;
		private int hardwareRevision;
		private String deviceId = "";
		private String spmVersion = "";
		private String firmwareChecksum = "";
		private String firmwareVersion = "";

		public Builder serialNumber(int serialNumber) {
			this.serialNumber = serialNumber;
			return this;
		}

		public Builder customerId(String customerId) {
			this.customerId = customerId;
			return this;
		}

		public Builder runNumber(int runNumber) {
			this.runNumber = runNumber;
			return this;
		}

		public Builder microSize(int microSize) {
			this.microSize = microSize;
			return this;
		}

		public Builder eeSize(int eeSize) {
			this.eeSize = eeSize;
			return this;
		}

		public Builder framSize(int framSize) {
			this.framSize = framSize;
			return this;
		}

		public Builder hardwareRevision(int hardwareRevision) {
			this.hardwareRevision = hardwareRevision;
			return this;
		}

		public Builder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder spmVersion(String spmVersion) {
			this.spmVersion = spmVersion;
			return this;
		}

		public Builder firmwareChecksum(String firmwareChecksum) {
			this.firmwareChecksum = firmwareChecksum;
			return this;
		}

		public Builder firmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
			return this;
		}

		public DeviceInfo build() {
			return new DeviceInfo(this);
		}
	}
}
