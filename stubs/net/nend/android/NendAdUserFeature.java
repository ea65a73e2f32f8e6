// Stand-in for the nend ad SDK's user targeting (net.nend.android.NendAdUserFeature), which no registry serves.
package net.nend.android;

public class NendAdUserFeature {
    public enum Gender {
        MALE,
        FEMALE
    }

    private final Gender gender;
    private final int age;

    private NendAdUserFeature(Builder builder) {
        this.gender = builder.gender;
        this.age = builder.age;
    }

    public static class Builder {
        private Gender gender;
        private int age;

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature(this);
        }
    }
}
