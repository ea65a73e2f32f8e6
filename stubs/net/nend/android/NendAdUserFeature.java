// Stand-in for the nend ad SDK's user targeting (net.nend.android.NendAdUserFeature), which no registry serves.
package net.nend.android;

/**
 * There is no ad server to target, so the builder keeps nothing.
 */
public class NendAdUserFeature {
    public enum Gender {
        MALE,
        FEMALE
    }

    public static class Builder {
        public Builder setGender(Gender gender) {
            return this;
        }

        public Builder setAge(int age) {
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature();
        }
    }
}
