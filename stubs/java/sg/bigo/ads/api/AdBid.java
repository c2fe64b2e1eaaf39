// Stand-in for Bigo Ads (sg.bigo.ads.api.AdBid): the bid of a loaded ad; keeps the win/loss notice it gets.
package sg.bigo.ads.api;

public class AdBid {
    private final double price;
    private String outcome;

    public AdBid(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    public void notifyWin(Double secPrice, String secBidder) {
        outcome = "win," + secPrice + "," + secBidder;
    }

    public void notifyLoss(Double firstPrice, String firstBidder, int reason) {
        outcome = "loss," + firstPrice + "," + firstBidder + "," + reason;
    }

    public String getOutcome() {
        return outcome;
    }
}
