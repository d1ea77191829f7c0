package com.briroto.android.net;

class AddressInfoOrder implements AddressInfoComparator
{
    @Override
    public int compare(AddressInfo a, AddressInfo b)
    {
        // Type rank dominates because subtype is added after scaling by 100; this assumes subtypes
        // stay below 100.
        int rankA = (typeOrder(a.getType()) * 100) + a.getFlags();
        int rankB = (typeOrder(b.getType()) * 100) + b.getFlags();
        int result = (rankA - rankB);
        if (result == 0)
        {
            // Ties fall back to the normalized address, which must not be null.
            result = a.getNormalizedAddress().compareTo(b.getNormalizedAddress());
        }
        return result;
    }

    private static int typeOrder(int type)
    {
        int order = 0;
        // Order is type 1, 2, 8, 4, then every other type.
        switch (type)
        {
            case 1:  order = 0; break;
            case 2:  order = 1; break;
            case 8:  order = 2; break;
            case 4:  order = 3; break;
            default: order = 4; break;
        }
        return order;
    }
}
