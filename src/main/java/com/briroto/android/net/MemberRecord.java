package com.briroto.android.net;

import com.briroto.android.api.Member;

/**
 * Record backed by a Member, taking its name and image from it.
 */
class MemberRecord extends GroupBase
{
    public MemberRecord(Member member)
    {
        super();
        this.member = member;
        owner = member.getImage();
    }

    @Override
    public String getName()
    {
        return member.getNickname();
    }

    public Member getMember()
    {
        return member;
    }

    private Member member;
}
