package com.briroto.android.net;

class DefaultNode<Y> implements ListNode<Y>
{
    public DefaultNode(ListNode<Y> prev, Y value, ListNode<Y> next)
    {
        _value = value;
        _next  = next;
        _prev  = prev;
    }

    @Override
    public Y getValue()
    {
        return _value;
    }

    @Override
    public ListNode<Y> getNext()
    {
        return _next;
    }

    @Override
    public ListNode<Y> getPrevious()
    {
        return _prev;
    }

    @Override
    public void setValue(Y value)
    {
        _value = value;
    }

    // Sets the next node.
    @Override
    public void linkBefore(ListNode<Y> node)
    {
        _next = node;
    }

    // Sets the previous node.
    @Override
    public void linkAfter(ListNode<Y> node)
    {
        _prev = node;
    }

    private Y _value;
    private ListNode<Y> _next;
    private ListNode<Y> _prev;
}
