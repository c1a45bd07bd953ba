/*
 * Copies the Builder's values into package-visible final fields without any checks, so values
 * never set stay 0 or null.
 */
package com.tapsdk.tapad;

/**
 * Stand-in for the rewarded-video ad SDK (a local AAR that no registry serves): one ad request.
 */
public class AdRequest {
    final long spaceId;
    final String rewardName;
    final int rewardAmount;
    final String extra1;
    final String userId;

    private AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
        extra1 = builder.extra1;
        userId = builder.userId;
    }

    public static class Builder {
        private long spaceId;
        private String rewardName;
        private int rewardAmount;
        private String extra1;
        private String userId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
